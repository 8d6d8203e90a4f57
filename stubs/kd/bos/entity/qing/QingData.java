/*
 * Stand-in for the platform's light-analysis data page (kd.bos.entity.qing.QingData): rows of
 * values and each column key's position in them.
 */
package kd.bos.entity.qing;

import java.util.List;
import java.util.Map;

public class QingData {
    private List<Object[]> rows;
    private Map<String, Integer> dataindex;

    public List<Object[]> getRows() { return rows; }
    public void setRows(List<Object[]> rows) { this.rows = rows; }
    public Map<String, Integer> getDataindex() { return dataindex; }
    public void setDataindex(Map<String, Integer> dataindex) { this.dataindex = dataindex; }
}

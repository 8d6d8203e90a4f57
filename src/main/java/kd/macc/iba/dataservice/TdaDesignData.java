/*
 * Serializable holder for design data: a list of data index rows, a list of row arrays and a map
 * of diagram parameters. Each setter stores the given reference and each getter returns it, with
 * no copying and no checks.
 */
package kd.macc.iba.dataservice;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class TdaDesignData implements Serializable {
	private static final long serialVersionUID = 9018623068733655745L;
	private List<Object[]> dataindex;
	private List<Object[]> rows;
	private Map<String, Object> diagramParamMap;
	public List<Object[]> getDataindex() {
		return dataindex;
	}
	public void setDataindex(List<Object[]> dataindex) {
		this.dataindex = dataindex;
	}
	public List<Object[]> getRows() {
		return rows;
	}
	public void setRows(List<Object[]> rows) {
		this.rows = rows;
	}
	public Map<String, Object> getDiagramParamMap() {
		return diagramParamMap;
	}
	public void setDiagramParamMap(Map<String, Object> diagramParamMap) {
		this.diagramParamMap = diagramParamMap;
	}
	
}

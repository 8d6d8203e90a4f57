/*
 * The risk page of a user: the time of the org's latest scan and the user's risks.
 */
package kd.macc.iba.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IndexRiskResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date scanTime;
    private List<IndexRiskVO> indexRiskVOList = new ArrayList<>();

    public Date getScanTime() {
        return scanTime;
    }

    public void setScanTime(Date scanTime) {
        this.scanTime = scanTime;
    }

    public List<IndexRiskVO> getIndexRiskVOList() {
        return indexRiskVOList;
    }

    public void setIndexRiskVOList(List<IndexRiskVO> indexRiskVOList) {
        this.indexRiskVOList = indexRiskVOList;
    }
}

/*
 * One request to fill an index model's table: the request id that progress is kept under, the
 * model, and the orgs with either the periods or the date range to calculate for.
 */
package kd.macc.iba.faf.bservice.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IndexModelSyncDataExecParams implements Serializable {

    private static final long serialVersionUID = 3586281412571839871L;

    private String requestId;
    private Long pkvalue;
    private List<Long> orgList = new ArrayList<>();
    private List<Long> periodList = new ArrayList<>();
    private Date startDate;
    private Date endDate;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Long getPkvalue() {
        return pkvalue;
    }

    public void setPkvalue(Long pkvalue) {
        this.pkvalue = pkvalue;
    }

    public List<Long> getOrgList() {
        return orgList;
    }

    public void setOrgList(List<Long> orgList) {
        this.orgList = orgList;
    }

    public List<Long> getPeriodList() {
        return periodList;
    }

    public void setPeriodList(List<Long> periodList) {
        this.periodList = periodList;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /** A copy with its own lists, for a worker to keep while the request goes on. */
    public IndexModelSyncDataExecParams copy() {
        IndexModelSyncDataExecParams copy = new IndexModelSyncDataExecParams();
        copy.requestId = requestId;
        copy.pkvalue = pkvalue;
        copy.orgList = new ArrayList<>(orgList);
        copy.periodList = new ArrayList<>(periodList);
        copy.startDate = startDate;
        copy.endDate = endDate;
        return copy;
    }
}

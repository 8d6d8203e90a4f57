/*
 * One stored report in the user's report history: its record id, name, creation time and a
 * download link.
 */
package kd.macc.iba.entity;

public class IndexRptHistoryDto {
    private String id;
    private String name;
    private String createTime;
    private String url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

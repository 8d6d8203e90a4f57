/*
 * Stand-in for the platform's export operation parameter (kd.bos.metadata.entity.operation.ExportParameter):
 * whether the export takes the list as shown.
 */
package kd.bos.metadata.entity.operation;

public class ExportParameter {

    private boolean byList;

    public boolean isByList() {
        return byList;
    }

    public void setByList(boolean byList) {
        this.byList = byList;
    }
}

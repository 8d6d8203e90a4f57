/*
 * Stand-in for the platform's designed toolbar button (kd.bos.metadata.form.control.BarItemAp): a
 * button of a list's toolbar, or an item of another button's drop-down, that runs an operation.
 */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.entity.operation.ExportParameter;
import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<Control> {

    private String operationKey;
    private String parentKey;
    private ExportParameter exportParameter;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getParentKey() {
        return parentKey;
    }

    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }

    public ExportParameter getExportParameter() {
        return exportParameter;
    }

    public void setExportParameter(ExportParameter exportParameter) {
        this.exportParameter = exportParameter;
    }
}

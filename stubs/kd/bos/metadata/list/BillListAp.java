/*
 * Stand-in for the platform's designed list control (kd.bos.metadata.list.BillListAp): the list
 * itself, and whether its rows start selected.
 */
package kd.bos.metadata.list;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class BillListAp extends ControlAp<Control> {

    private boolean selectedAll = true;

    public boolean isSelectedAll() {
        return selectedAll;
    }

    public void setSelectedAll(boolean selectedAll) {
        this.selectedAll = selectedAll;
    }
}

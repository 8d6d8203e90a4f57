/*
 * Stand-in for the platform's designed list grid (kd.bos.metadata.list.ListGridViewAp): the grid
 * of a list, and whether rows show a selection box.
 */
package kd.bos.metadata.list;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class ListGridViewAp extends ControlAp<Control> {

    private boolean showSelCheckbox = true;

    public boolean isShowSelCheckbox() {
        return showSelCheckbox;
    }

    public void setShowSelCheckbox(boolean showSelCheckbox) {
        this.showSelCheckbox = showSelCheckbox;
    }
}

/*
 * Stand-in for the platform's designed list column (kd.bos.metadata.list.ListColumnAp): a column
 * of a list showing a field (or a property of a referenced record, "field.prop").
 */
package kd.bos.metadata.list;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class ListColumnAp extends ControlAp<Control> {

    private String listFieldKey;
    private boolean hyperlink;

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }
}

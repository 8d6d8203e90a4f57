/*
 * Stand-in for the platform's list opening parameter (kd.bos.list.ListShowParameter): a form
 * parameter of a list, which may be opened to look a value up.
 */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private boolean lookUp;

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }
}

/*
 * Stand-in for the platform's runtime control (kd.bos.form.control.Control): a control of a shown
 * form, found by its key.
 */
package kd.bos.form.control;

public class Control {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}

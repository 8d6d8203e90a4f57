/*
 * Stand-in for the platform's form view (kd.bos.form.IFormView): the shown form's entity, its
 * controls by key, its services and how it was opened.
 */
package kd.bos.form;

import java.util.List;

import kd.bos.form.control.Control;

public interface IFormView {

    String getEntityId();

    <T extends Control> T getControl(String key);

    void createControlIndex(List<Control> controls);

    Object getService(Class<?> serviceClass);

    FormShowParameter getFormShowParameter();

    /** A tip shown to the user; here printed to stdout, as a client would show it. */
    default void showTipNotification(String message) {
        System.out.println("[tip] " + message);
    }
}

/*
 * Stand-in for the platform's form opening parameter (kd.bos.form.FormShowParameter): which app
 * the form was opened in.
 */
package kd.bos.form;

public class FormShowParameter {

    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}

/*
 * Stand-in for the platform's licence check result (kd.bos.license.api.LicenseCheckResult):
 * whether the licence is held, and the text to show when it is not.
 */
package kd.bos.license.api;

public class LicenseCheckResult {

    private Boolean hasLicense;

    private String msg;

    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}

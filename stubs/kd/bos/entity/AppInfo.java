/*
 * Stand-in for the platform's app description (kd.bos.entity.AppInfo). In the stand-in an app's
 * ids are its number.
 */
package kd.bos.entity;

public class AppInfo {

    private final String number;

    AppInfo(String number) {
        this.number = number;
    }

    public String getId() {
        return number;
    }

    public String getAppId() {
        return number;
    }

    public String getNumber() {
        return number;
    }
}

/*
 * The status of one company and period in a market data sync log (status_log of iba_sync_log).
 * Values are numeric texts, so the handlers can store them as integers.
 */
package kd.macc.iba.faf.enums;

public enum SyncDataLogStatusEnum {
    SUCCESS("1"),
    FAIL("0");

    private final String value;

    SyncDataLogStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

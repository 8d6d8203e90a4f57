/*
 * Upgrade marks an analysis model can carry, each stored by its code.
 */
package kd.macc.iba.faf.system;

public enum ModelMarkEnum {

    DIMHASHV1("A")

    ;

    private String code;

    ModelMarkEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

/*
 * Versions of an analysis model's table layout; a model whose tables were made by this designer
 * carries version "1".
 */
package kd.macc.iba.faf.enums;

public enum ModelVersionEnum {

    new_version(1);

    private final int code;

    ModelVersionEnum(int code) {
        this.code = code;
    }

    public String getCodeStr() {
        return String.valueOf(code);
    }
}

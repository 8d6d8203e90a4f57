/*
 * Stand-in for the platform's field features (kd.bos.entity.Features): what a field allows, here
 * whether it may be imported.
 */
package kd.bos.entity;

public class Features {

    private boolean importable = true;

    public boolean isImportable() {
        return importable;
    }

    public void setImportable(boolean importable) {
        this.importable = importable;
    }
}

/*
 * How an exported mapping record points at another record: the field holding the reference, the
 * referenced entity ("#" for an entry whose rows carry their own links, "$field" for the entity
 * named in that field of the record), the referenced record's number found on export, and, for
 * records the export itself carries (a system, dimension or measure), the handler key whose
 * imported records the number is looked up in.
 */
package kd.macc.iba.faf.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DynamicLink implements Serializable {

    private static final long serialVersionUID = 5213062151440381452L;

    private String linkfield;
    private String entityname;
    private String byImportKey;
    private String number;
    private final List<DynamicLink> entryconfigs = new ArrayList<>();
    private final List<DynamicLink[]> entrydata = new ArrayList<>();

    public DynamicLink(String linkfield, String entityname) {
        this.linkfield = linkfield;
        this.entityname = entityname;
    }

    /** A link to records that the handler exports and imports, looked up under its key. */
    public DynamicLink(String linkfield, DynamicExImport exImport) {
        this(linkfield, exImport.getEntityName());
        this.byImportKey = exImport.getKey();
    }

    public String getLinkfield() {
        return linkfield;
    }

    public String getEntityname() {
        return entityname;
    }

    public void setEntityname(String entityname) {
        this.entityname = entityname;
    }

    public String getByImportKey() {
        return byImportKey;
    }

    public void setByImportKey(String byImportKey) {
        this.byImportKey = byImportKey;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<DynamicLink> getEntryconfigs() {
        return entryconfigs;
    }

    public List<DynamicLink[]> getEntrydata() {
        return entrydata;
    }
}

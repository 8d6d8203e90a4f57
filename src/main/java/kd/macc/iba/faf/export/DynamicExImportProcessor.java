/*
 * Holds the ordered handlers of one export or import run (setExImportList fills them), all built
 * on the same dynMaps, the records imported per handler key, and the same key of the exported (or
 * importing) object.
 */
package kd.macc.iba.faf.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class DynamicExImportProcessor {

    protected final Map<String, Map<Object, DynamicObject>> dynMaps = new LinkedHashMap<>();
    protected final Object pkvalue;
    protected final List<DynamicExImport> exImportList = new ArrayList<>();

    protected DynamicExImportProcessor(Object pkvalue) {
        this.pkvalue = pkvalue;
        setExImportList(exImportList);
    }

    protected abstract void setExImportList(List<DynamicExImport> list);
}

/*
 * Base class for vector processors. Deletion goes straight to
 * VectorSchemaHelper.batchDelKnowledge, and createFields builds the repository field definitions
 * that a subclass sends when it creates a schema.
 */
package kd.macc.iba.faf.vector.processor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.macc.iba.faf.vector.VectorSchemaHelper;

public abstract class AbstractVectorProcessor implements IVectorProcessor {

    @Override
    public void deleteData(String schemaNumber, List<Object> dataIdList) {
        VectorSchemaHelper.batchDelKnowledge(schemaNumber, dataIdList);
    }

    /**
     * Create field attribute parameters.
     *
     * @param fieldCount The field count
     * @return The field collection
     */
    protected List<Map<String, Object>> createFields(int fieldCount) {
        List<Map<String, Object>> fields = new ArrayList<>(fieldCount);
        // All field ids come from one call, one id per field. Field i gets fieldKey i and
        // fieldName i, so a count of 2 gives fieldKey0 and fieldKey1. Every field is string-typed,
        // with full-text and vector indexing turned on.
        long[] fieldIds = DB.genGlobalLongIds(fieldCount);
        for (int i = 0; i < fieldCount; i++) {
            Map<String, Object> field = new HashMap<>(16);
            field.put("fieldId", fieldIds[i]);
            field.put("fieldKey", "fieldKey" + i);
            field.put("fieldName", "fieldName" + i);
            field.put("fieldType", "string");
            field.put("fullIndexEnable", true);
            field.put("vectorIndexEnable", true);
            fields.add(field);
        }
        return fields;
    }
}

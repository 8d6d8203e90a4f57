/*
 * Stand-in for the platform's row layout (kd.bos.algo.RowMeta): the ordered fields of a data set's
 * rows. Names are looked up exactly first, then ignoring case.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private final Map<String, Integer> exact = new HashMap<>();
    private final Map<String, Integer> folded = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            exact.putIfAbsent(fields[i].getName(), i);
            folded.putIfAbsent(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public RowMeta(String[] names, DataType[] types) {
        this(toFields(names, types));
    }

    private static Field[] toFields(String[] names, DataType[] types) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
        return fields;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        return getField(name, true);
    }

    /** The named field; null when there is none and throwIfMissing is false. */
    public Field getField(String name, boolean throwIfMissing) {
        int index = getFieldIndex(name, throwIfMissing);
        return index < 0 ? null : fields[index];
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The named field's position; -1 when there is none and throwIfMissing is false. */
    public int getFieldIndex(String name, boolean throwIfMissing) {
        Integer index = name == null ? null : exact.get(name);
        if (index == null && name != null) {
            index = folded.get(name.toLowerCase(Locale.ROOT));
        }
        if (index != null) {
            return index;
        }
        if (throwIfMissing) {
            throw new AlgoException("Field " + name + " not found in " + this);
        }
        return -1;
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    public DataType getDataType(String name) {
        return getField(name).getDataType();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("RowMeta[");
        for (int i = 0; i < fields.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(fields[i].getName()).append(':').append(fields[i].getDataType());
        }
        return sb.append(']').toString();
    }
}

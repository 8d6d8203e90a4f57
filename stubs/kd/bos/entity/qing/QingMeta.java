/*
 * Stand-in for the platform's light-analysis metadata (kd.bos.entity.qing.QingMeta): its columns.
 */
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class QingMeta {
    private final List<Field> columns = new ArrayList<>();

    public List<Field> getColumns() {
        return columns;
    }

    public void addColumn(Field field) {
        columns.add(field);
    }
}

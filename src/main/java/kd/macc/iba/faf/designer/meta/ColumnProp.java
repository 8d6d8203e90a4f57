/*
 * One column a model gives its data table: the key it is known by, its database column, caption
 * and designer field. getIndex orders a model's columns; columns that do not say sort first.
 */
package kd.macc.iba.faf.designer.meta;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;

public interface ColumnProp {

    String getKey();

    String getFieldName();

    LocaleString getDisplayName();

    Field<?> createField();

    default int getIndex() {
        return 0;
    }
}

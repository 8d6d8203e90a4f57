/*
 * Stand-in for the platform's multi-language text property (MuliLangTextProp).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MuliLangTextProp extends DynamicSimpleProperty {

    public MuliLangTextProp() {
    }

    public MuliLangTextProp(String name) {
        super(name, LocaleString.class);
    }
}

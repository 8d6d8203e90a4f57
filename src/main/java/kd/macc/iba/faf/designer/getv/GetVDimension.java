/*
 * A dimension as a value-fetch model sees it: the entity its values are records of (none for date,
 * text and drop-down dimensions), their data type, and the row field that carries them, named by
 * the dimension's number.
 */
package kd.macc.iba.faf.designer.getv;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;

public class GetVDimension extends BusinessDynamic {

    private static final long serialVersionUID = -3179434120226375573L;

    private Dimension dimension;

    private GetVDimension(DynamicObject dynamic) {
        super(dynamic);
    }

    public static GetVDimension create(Object dimension) {
        return new GetVDimension(BusinessDynamicObjectFactory.loadDynamicObject(dimension, Dimension.entityName));
    }

    public Dimension getDimension() {
        if (dimension == null) {
            dimension = Dimension.create(getDynamic());
        }
        return dimension;
    }

    public String getTargetEntityname() {
        return getDimension().getBaseEntityNumber();
    }

    public DataType getDataType() {
        return getDimension().getDataType();
    }

    public Field createField() {
        return new Field(getNumber(), getDataType());
    }
}

/*
 * Immutable description of one member of a multidimensional dimension, with its id, number, name
 * and storage type fixed at construction.
 */
package kd.macc.iba.faf.olap;

import java.io.Serializable;

/**
 * 多维服务的维度成员：id、编号、名称、存储类型
 */
public class OlapServerDimMemberMetaInfo implements Serializable {

    private static final long serialVersionUID = 2143417938201861093L;

    /**
     * Typed Object, so its concrete type is whatever the code building the instance passes in.
     */
    private final Object id;

    private final String number;

    private final String name;

    private final String storageType;

    public OlapServerDimMemberMetaInfo(Object id, String number, String name, String storageType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.storageType = storageType;
    }

    public Object getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getStorageType() {
        return storageType;
    }
}

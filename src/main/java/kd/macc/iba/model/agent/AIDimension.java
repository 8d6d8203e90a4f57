/*
 * Wraps one dimentry row of an agent index and reads its fields on each call, so changes to the
 * row show through. getDimension wraps the row's dimension reference, and getNecessity maps the
 * same dimnesstype code that the ORG and PERIOD constants compare against; AgentIndex uses those
 * constants to pick out the org and period rows.
 */
package kd.macc.iba.model.agent;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;
import kd.macc.iba.model.anasystem.Dimension;

/**
 * 指标清单的维度行（iba_agentindex 的 dimentry）
 */
public class AIDimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObject dimensionEntry;

    public AIDimension(DynamicObject dimensionEntry) {
        this.dimensionEntry = dimensionEntry;
    }

    /**
     * 维度统计取值（"最终数"的维度值）
     */
    public String getDimTotalValue() {
        return dimensionEntry.getString("dimtotalvalue");
    }

    /** 维度类型（dimnesstype）：组织 */
    public static final String ORG = "0";

    /** 维度类型（dimnesstype）：期间 */
    public static final String PERIOD = "1";

    /**
     * 维度
     */
    public Dimension getDimension() {
        // A new Dimension is built on every call; the row must have its dimension set, because
        // Dimension reads its fields from that object.
        return new Dimension(dimensionEntry.getDynamicObject("dimension"));
    }

    /**
     * 维度类型（dimnesstype）：0 组织，1 期间，其他为普通维度
     */
    public String getDimNessType() {
        return dimensionEntry.getString("dimnesstype");
    }

    /**
     * 维度类型（组织、期间……），取自 dimnesstype
     */
    public DimensionNecessityEnum getNecessity() {
        return DimensionNecessityEnum.getEnum(getDimNessType());
    }
}

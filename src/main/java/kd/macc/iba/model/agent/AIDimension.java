package kd.macc.iba.model.agent;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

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
}

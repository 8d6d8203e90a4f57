/*
 * Request bean for loading dimension members; loadDimensionMembers sends it serialized as JSON.
 */
package kd.macc.iba.faf.datasource.dto;

import java.io.Serializable;

/**
 * 加载维度成员的参数：体系、维度及其成员实体
 */
public class LoadMemberDTO implements Serializable {

    /**
     * Kept fixed so serialized copies stay readable.
     */
    private static final long serialVersionUID = -8380066263717014361L;

    /**
     * Id of the model (system) whose dimension the members belong to.
     */
    private Long modelId;

    /**
     * The dimension is given both by id and by number; this bean does not check that the two
     * agree.
     */
    private Long dimId;

    private String dimNumber;

    private String dimEntityName;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimEntityName() {
        return dimEntityName;
    }

    public void setDimEntityName(String dimEntityName) {
        this.dimEntityName = dimEntityName;
    }
}

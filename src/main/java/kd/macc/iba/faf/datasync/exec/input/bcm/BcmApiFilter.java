/*
 * Serializable value object for one member filter. Dimension and scope are fixed at construction,
 * and members are added through the list returned by getVal. equals and hashCode cover all three
 * parts, including member order, so the same members in a different order compare unequal.
 */
package kd.macc.iba.faf.datasync.exec.input.bcm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 合并报表取数接口的成员过滤：维度、范围（BCMMemberScopeEnum 编码）、成员编号
 */
public class BcmApiFilter implements Serializable {

    private static final long serialVersionUID = -1549187434624271306L;

    private final String dim;

    private final String scope;

    /**
     * The mutable list is handed out directly by getVal. An empty list makes BcmApiRequest.valid
     * return false.
     */
    private final List<String> val = new ArrayList<>();

    public BcmApiFilter(String dim, String scope) {
        this.dim = dim;
        this.scope = scope;
    }

    public String getDim() {
        return dim;
    }

    public String getScope() {
        return scope;
    }

    public List<String> getVal() {
        return val;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BcmApiFilter)) {
            return false;
        }
        BcmApiFilter other = (BcmApiFilter) o;
        return Objects.equals(dim, other.dim) && Objects.equals(scope, other.scope) && Objects.equals(val, other.val);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dim, scope, val);
    }
}

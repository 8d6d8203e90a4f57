/*
 * Base for index business objects. It holds the org, period and dimension list that subclasses
 * compute, and its lazy getters call generatorDimensions when one of them is first needed. The two
 * flags let a subclass declare that no single org or period exists, after which the getters return
 * null without recomputing.
 */
package kd.macc.iba.faf.bservice.index;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.bservice.system.Dimension;

public class Index extends BusinessDynamic {
    private static final long serialVersionUID = 7081081519159175495L;

    protected Dimension org;
    protected Dimension period;
    protected List<Dimension> dimensions;

    // 是否具有必填组织、期间属性的标志， 默认认为true
    protected boolean hasNeceessityOrg = true;
    protected boolean hasNecessityPeriod = true;

    public Index(DynamicObject dynamic) {
        super(dynamic);
    }

    public boolean isEnable() {
        // Goes through the getters, so it may trigger generatorDimensions; here that hook does
        // nothing, so both values stay null and the result is false.
        return getOrg() != null && getPeriod() != null;
    }

    public Long getSystemPk() {
        return this.getDynamic().getLong("system_id");
    }

    public Dimension getOrg() {
        // A cleared flag returns before the lazy computation, so a null org is final rather than
        // retried; getPeriod works the same way.
        if (!hasNeceessityOrg) {
            return null;
        }
        if (org == null) {
            generatorDimensions();
        }

        return org;
    }

    public Dimension getPeriod() {
        if (!hasNecessityPeriod) {
            return null;
        }
        if (period == null) {
            generatorDimensions();
        }

        return period;
    }

    public List<Dimension> getDimensions() {
        if (dimensions == null) {
            generatorDimensions();
        }

        return dimensions;
    }

    public Set<Long> getDimensionPks() {
        // Collects getID of each dimension into a set, which drops duplicates and order.
        return getDimensions().stream().map(BusinessDynamic::getID).collect(Collectors.toSet());
    }

    protected void generatorDimensions() {
        // override
    }

}

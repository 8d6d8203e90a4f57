/*
 * Represents a composite index whose org, period and dimensions come from the child indexes listed
 * in its indexformulaargs entries. The children are loaded once and keyed by number. isEnable then
 * checks them, and generatorDimensions reads them when the base class getters first need that
 * data. The derived dimension list keeps only the dimensions common to every child, with the
 * shared org and period moved to the front.
 */
package kd.macc.iba.faf.bservice.index;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.iba.faf.bservice.BusinessDynamicFactory;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;

public class CIndex extends Index {
    private static final long serialVersionUID = -9076373851961598747L;
    public static final String entityName = "iba_fasindex";

    /**
     * Filled lazily by getChildIndexMap and keyed by child number, so two children with the same
     * number leave only the last one loaded.
     */
    private Map<String, Index> childIndexMap;// childIndex成员

    private CIndex(DynamicObject dynamic) {
        super(dynamic);
    }

    public static CIndex create(Object object) {
        DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(object, entityName);

        return new CIndex(dynamic);
    }

    public Map<String, Index> getChildIndexMap() {
        // Built only on the first call; later calls return the same map without reading the
        // entries again.
        if (childIndexMap == null) {
            childIndexMap = new HashMap<>();
            DynamicObjectCollection collection = this.getDynamic().getDynamicObjectCollection("indexformulaargs");
            for (DynamicObject dynamicObject : collection) {
                Object fbasedataid_id = dynamicObject.get("fbasedataid_id");
                Index index = BusinessDynamicFactory.createIndex(fbasedataid_id);
                childIndexMap.put(index.getNumber(), index);
            }
        }

        return childIndexMap;
    }

    @Override
    public boolean isEnable() {
        // Enabled only when every child is enabled and the base check finds both org and period;
        // with no children only the base check applies.
        Map<String, Index> indexMap = getChildIndexMap();
        for (Index value : indexMap.values()) {
            if (!value.isEnable()) {
                return false;
            }
        }

        return super.isEnable();
    }

    @Override
    protected void generatorDimensions() {
        Map<String, Index> indexMap = getChildIndexMap();
        Collection<Index> values = indexMap.values();
        for (Index index : values) {
            // The first child's list seeds dimensions and each later child narrows it with
            // retainAll, leaving the intersection, e.g. [A,B,C] then [B,C,D] gives [B,C].
            if (dimensions == null) {// first
                dimensions = index.getDimensions();
            } else {
                dimensions.retainAll(index.getDimensions());
            }

            // Org stays set only while all children agree; one differing child clears it and turns
            // the flag off for good, so getOrg then returns null. Period follows the same rule
            // below.
            if (hasNeceessityOrg) {
                if (org == null) {// first
                    org = index.getOrg();
                } else if (!Objects.equals(org, index.getOrg())) {
                    hasNeceessityOrg = false;
                    org = null;
                }
            }

            if (hasNecessityPeriod) {
                if (period == null) {// first
                    period = index.getPeriod();
                } else if (!Objects.equals(period, index.getPeriod())) {
                    hasNecessityPeriod = false;
                    period = null;
                }
            }
        }

        if (dimensions == null) {
            return;
        }

        // Moves the org dimension first and the period dimension next, matched by pk value; every
        // other pair compares equal, and List.sort is stable, so the rest keep their order.
        dimensions.sort((o1, o2) -> {
            if (org != null) {
                if (org.getPkValue().equals(o1.getPkValue())) {
                    return -1;
                }
                if (org.getPkValue().equals(o2.getPkValue())) {
                    return 1;
                }
            }
            if (period != null) {
                if (period.getPkValue().equals(o1.getPkValue())) {
                    return -1;
                }
                if (period.getPkValue().equals(o2.getPkValue())) {
                    return 1;
                }
            }
            return 0;
        });
    }
}

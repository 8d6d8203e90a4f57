/*
 * Describes one measure taken from a BCM source as a set of dimension and member filters. The
 * constructor reads the measure's rows from iba_cmmeasuremapping and turns each entry row into a
 * BcmApiFilter with type "10" and a single member. The schema adds these filters to each API
 * request and uses getMembersMap as the key that identifies this measure's member combination.
 */
package kd.macc.iba.faf.datasync.exec.impl;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.datasync.exec.data.DataSync;
import kd.macc.iba.faf.datasync.exec.input.bcm.BcmApiFilter;

public class BcmSyncMeasure extends DataSync {
    private static final long serialVersionUID = -8814427511421570104L;
    /**
     * Insertion order follows the query rows, and filters that BcmApiFilter's equals treats as
     * equal are stored once.
     */
    private final Set<BcmApiFilter> filters = new LinkedHashSet<>();

    public BcmSyncMeasure(DynamicObject dynamic) {
        super(dynamic);

        QFilter qfilter = new QFilter("measure", "=", dynamic.getPkValue());
        try (DataSet dataSet = ORM.create().queryDataSet("BcmSyncMeasure_new", "iba_cmmeasuremapping",
                "measure,entryentity.cmdimnumber,entryentity.membernumber", qfilter.toArray())) {
            for (Row row : dataSet) {
                String bcmDimesionnumber = row.getString("entryentity.cmdimnumber");
                String bcmMembernumber = row.getString("entryentity.membernumber");
                // Each mapping row yields its own one-value filter, so two rows for the same
                // dimension produce two filters rather than one filter with two values.
                BcmApiFilter bcmApiFilter = new BcmApiFilter(bcmDimesionnumber, "10");
                bcmApiFilter.getVal().add(bcmMembernumber);
                filters.add(bcmApiFilter);
            }
        }
    }

    public Set<BcmApiFilter> getFilters() {
        return filters;
    }

    public List<String> getBcmDimensionNumbers() {
        return filters.stream().map(BcmApiFilter::getDim).collect(Collectors.toList());
    }

    /**
     * Maps each filter's dimension to its member value. Two filters on the same dimension make
     * Collectors.toMap throw IllegalStateException.
     */
    public Map<String, String> getMembersMap() {
        return filters.stream().collect(Collectors.toMap(new Function<BcmApiFilter, String>() {
            @Override
            public String apply(BcmApiFilter bcmApiFilter) {
                return bcmApiFilter.getDim();
            }
        }, new Function<BcmApiFilter, String>() {
            @Override
            public String apply(BcmApiFilter bcmApiFilter) {
                List<String> val = bcmApiFilter.getVal();
                if (val.size() == 1) {
                    return val.get(0);
                }
                return null;
            }
        }));
    }

}

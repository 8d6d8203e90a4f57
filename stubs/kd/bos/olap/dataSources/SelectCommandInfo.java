/*
 * Stand-in for the platform's OLAP select command (kd.bos.olap.dataSources.SelectCommandInfo): the
 * dimensions and measures to select and, per dimension, the members to keep.
 */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectCommandInfo {

    private final List<String> dims = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final Map<String, List<String>> filters = new LinkedHashMap<>();

    public void addDims(String[] dims) {
        this.dims.addAll(Arrays.asList(dims));
    }

    public void addMeasures(String[] measures) {
        this.measures.addAll(Arrays.asList(measures));
    }

    public void addFilter(String dim, String[] members) {
        filters.put(dim, Arrays.asList(members));
    }

    public List<String> getDims() {
        return dims;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public Map<String, List<String>> getFilters() {
        return filters;
    }
}

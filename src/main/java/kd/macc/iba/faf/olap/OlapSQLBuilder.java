/*
 * Describes one query on a multidimensional catalog: the dimensions to select, in first-added
 * order without duplicates, and for each dimension the member set to restrict it to. toString
 * renders this as readable SQL-like text.
 */
package kd.macc.iba.faf.olap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.iba.faf.enums.OlapFromServiceEnum;

/**
 * 多维查询：多维库、选取的维度（度量固定为 FMONEY）及各维度要取的成员
 */
public class OlapSQLBuilder implements Serializable {

    private static final long serialVersionUID = -4437283301651640713L;

    private final String catalog;

    private final OlapFromServiceEnum serviceType;

    private final List<String> selectDims = new ArrayList<>();

    private final Map<String, Set<String>> dimFilters = new LinkedHashMap<>();

    public OlapSQLBuilder(String catalog, OlapFromServiceEnum serviceType) {
        this.catalog = catalog;
        this.serviceType = serviceType;
    }

    public OlapSQLBuilder select(String dim) {
        // Repeated select calls for the same dimension keep one entry at its first position.
        if (!selectDims.contains(dim)) {
            selectDims.add(dim);
        }
        return this;
    }

    public OlapSQLBuilder where(String dim, Set<String> members) {
        // A second where on the same dimension replaces its members but keeps the dimension's
        // place in the filter order.
        dimFilters.put(dim, members);
        return this;
    }

    public String getCatalog() {
        return catalog;
    }

    public OlapFromServiceEnum getServiceType() {
        return serviceType;
    }

    /**
     * Builds a new array on each call.
     */
    public String[] getSelectDims() {
        return selectDims.toArray(new String[0]);
    }

    public Map<String, Set<String>> getDimFilters() {
        // The live map, so changes made through it change this query.
        return dimFilters;
    }

    @Override
    public String toString() {
        // FMONEY is always the first column; e.g. selecting Org and Period from cat, with Org
        // limited to {A}, gives: select FMONEY, Org, Period from cat where Org in [A].
        StringBuilder sql = new StringBuilder("select FMONEY, ").append(String.join(", ", selectDims)).append(" from ").append(catalog);
        String and = " where ";
        for (Map.Entry<String, Set<String>> filter : dimFilters.entrySet()) {
            sql.append(and).append(filter.getKey()).append(" in ").append(filter.getValue());
            and = " and ";
        }
        return sql.toString();
    }
}

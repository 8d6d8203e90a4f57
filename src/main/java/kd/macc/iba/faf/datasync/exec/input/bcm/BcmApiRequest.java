/*
 * Serializable request for the consolidation data service, carried by BCMCustomizedInput. Setters
 * fill the scalar parts and the fixed-dimension map, and filters are appended to the list from
 * getFilters. valid reports whether the request is complete, and toString gives its JSON form.
 */
package kd.macc.iba.faf.datasync.exec.input.bcm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 合并报表取数接口的请求：数据源、合并体系、固定维度成员（年、期间、情景）及成员过滤
 */
public class BcmApiRequest implements Serializable {

    private static final long serialVersionUID = 4129830171541405961L;

    private String dataSourceNumber;

    private String modelNum;

    /**
     * Keeps insertion order. setFixDim replaces the map reference itself.
     */
    private Map<String, String> fixDim = new LinkedHashMap<>();

    private final List<BcmApiFilter> filters = new ArrayList<>();

    public String getDataSourceNumber() {
        return dataSourceNumber;
    }

    public void setDataSourceNumber(String dataSourceNumber) {
        this.dataSourceNumber = dataSourceNumber;
    }

    public String getModelNum() {
        return modelNum;
    }

    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
    }

    public Map<String, String> getFixDim() {
        return fixDim;
    }

    public void setFixDim(Map<String, String> fixDim) {
        this.fixDim = fixDim;
    }

    public List<BcmApiFilter> getFilters() {
        return filters;
    }

    /**
     * 合并体系、各固定维度成员都有，且每个过滤都有成员
     */
    public boolean valid() {
        // modelNum is the only required scalar field; dataSourceNumber is not checked.
        if (StringUtils.isBlank(modelNum)) {
            return false;
        }
        for (String member : fixDim.values()) {
            // A member that is blank or the literal text null counts as missing. For example, a
            // period mapped to the string null makes the request invalid.
            if (StringUtils.isBlank(member) || "null".equals(member)) {
                return false;
            }
        }
        for (BcmApiFilter filter : filters) {
            if (filter.getVal().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return SerializationUtils.toJsonString(this);
    }
}

/*
 * Reads consolidation-report source settings from the configuration object, turning
 * comma-separated text fields into lists and filter entry rows into request filters.
 */
package kd.macc.iba.faf.datasource.dynamic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.iba.faf.datasync.exec.input.bcm.BcmApiFilter;

/**
 * 合并报表数据源：合并体系（modelnum）、导入来源体系（importsystem）、情景成员（scenario，逗号分隔）、
 * 体系的维度（sourcedims，逗号分隔，即取数行的维度列）及成员过滤（filterentry：维度、范围、成员）
 */
public class BcmDataSource extends DataSource {

    private static final long serialVersionUID = -7364013431185219093L;

    public BcmDataSource(DynamicObject dynamic) {
        super(dynamic);
    }

    public String getModelNum() {
        return dynamic.getString("modelnum");
    }

    public Long getImportSystemId() {
        // Reads the id of the referenced import system through the "_id" suffix of the reference
        // field.
        return dynamic.getLong("importsystem_id");
    }

    public List<String> getScenarioMembers() {
        return split(dynamic.getString("scenario"));
    }

    public List<String> getAllSourceDimensions() {
        return split(dynamic.getString("sourcedims"));
    }

    public List<BcmApiFilter> getFilters() {
        List<BcmApiFilter> filters = new ArrayList<>();
        // One filter per filter entry row, in row order; a row with no members still yields a
        // filter, with an empty value list.
        for (DynamicObject entry : dynamic.getDynamicObjectCollection("filterentry")) {
            BcmApiFilter filter = new BcmApiFilter(entry.getString("dimnumber"), entry.getString("scope"));
            filter.getVal().addAll(split(entry.getString("members")));
            filters.add(filter);
        }
        return filters;
    }

    /**
     * Null or blank text gives an empty, modifiable list; items are trimmed and empty ones
     * dropped, so "a, ,b ," gives [a, b].
     */
    private static List<String> split(String text) {
        if (StringUtils.isBlank(text)) {
            return new ArrayList<>();
        }
        return Arrays.stream(text.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }
}

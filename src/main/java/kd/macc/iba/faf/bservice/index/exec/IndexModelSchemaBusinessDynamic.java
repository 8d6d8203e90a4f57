/*
 * Wraps an iba_indexmodelschema record and turns its dimension-filter entries into the filter
 * parameters of an index calculation. getSchemaFilterMap reads the entries once into a
 * per-dimension map that keeps entry order. buildIndexCalcParam copies that map and replaces the
 * organisation and period dimensions with the orgs, periods or date range of the current sync
 * request. The parent index model is used directly when given, or loaded lazily from the record's
 * indexmodel_id.
 */
package kd.macc.iba.faf.bservice.index.exec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.bservice.index.IndexCalcParam;
import kd.macc.iba.faf.bservice.index.IndexModelSyncDataExecParams;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.iba.faf.fas.dto.FAFDateRange;
import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;
import kd.macc.iba.faf.fas.enums.FAFParamsCompareEnum;
import kd.macc.iba.faf.fas.enums.IndexModelPeriodType;

public class IndexModelSchemaBusinessDynamic extends BusinessDynamic {
	public static final String entityName = "iba_indexmodelschema";
	private static final long serialVersionUID = -3843510031508913803L;
	private IndexModelBusinessDynamic indexModel;
	private List<Map<String, Object>> matchs;
	private Map<Long, Object[]> inFilterMap;
	/**
	 * indexModel may be null; getIndexModel then loads it from the record on first use.
	 */
	private IndexModelSchemaBusinessDynamic(IndexModelBusinessDynamic indexModel, DynamicObject dynamic) {
		super(dynamic);
		this.indexModel = indexModel;
	}
	
	public static IndexModelSchemaBusinessDynamic create(IndexModelBusinessDynamic indexModel, Object object) {
		DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(object, entityName);
		return new IndexModelSchemaBusinessDynamic(indexModel, dynamic);
	}
	/**
	 * @return the indexModel
	 */
	public IndexModelBusinessDynamic getIndexModel() {
		if (this.indexModel == null) {
			this.indexModel = IndexModelBusinessDynamic.create(this.getDynamic().get("indexmodel_id"));
		}
		return indexModel;
	}

	public IndexCalcParam buildIndexCalcParam(IndexModelSyncDataExecParams params) {
		IndexCalcParam indexCalcParam = new IndexCalcParam();
		IndexModelBusinessDynamic model = this.getIndexModel();
		Map<Long, Object[]> schemaFilterMap = this.getSchemaFilterMap();
		// A new map keeps the cached schema map unchanged by the per-request overrides and keeps
		// the schema's dimension order.
		Map<Long, Object[]> filterMap = new LinkedHashMap<>(schemaFilterMap.size());
		Set<Map.Entry<Long, Object[]>> entries = schemaFilterMap.entrySet();
		Dimension orgField = model.getOrgField();
		Dimension periodField = model.getPeriodField();
		for (Map.Entry<Long, Object[]> entry : entries) {
			Object[] schemaFilter = entry.getValue();
			// Every entry is copied first; the branches below only overwrite the org and period
			// dimension values.
			filterMap.put(entry.getKey(), schemaFilter);
			// The org dimension always takes the request's org list, whatever the schema stored
			// for it.
			if (Objects.equals(entry.getKey(), orgField.getID())) {
				filterMap.put(entry.getKey(), params.getOrgList().toArray());
			} else 	if (Objects.equals(entry.getKey(), periodField.getID())) {
				// Date-type periods become a two-element [start, end] array of LocalDate strings
				// in yyyy-MM-dd form; other period types take the request's period list.
				if (IndexModelPeriodType.DATE.eq(periodField.getPeriodType())) {
					FAFDateRange dateRange = new FAFDateRange(params.getStartDate(), params.getEndDate());
					filterMap.put(entry.getKey(), new Object[] {dateRange.getStartLocalDate().toString(), dateRange.getEndLocalDate().toString()});
				} else {
					filterMap.put(entry.getKey(), params.getPeriodList().toArray());
				}
			}
		}
		indexCalcParam.setParams(filterMap);
		indexCalcParam.setComparisonType(FAFComparisonEnum.C_00.getCode());
		return indexCalcParam;
	}


	private Map<Long, Object[]> getSchemaFilterMap() {
		// Built once and cached together with matchs; later calls return the same map, which is
		// why buildIndexCalcParam copies rather than edits it.
		if (this.inFilterMap == null) {
			DynamicObjectCollection dimensionfilter = this.getDynamic().getDynamicObjectCollection("dimensionfilter");
			this.inFilterMap = new LinkedHashMap<>(dimensionfilter.size());
			this.matchs = new ArrayList<>(2);
			for (DynamicObject entry : dimensionfilter) {
				Dimension dimension = Dimension.create(entry.get("dimension_id"));
				final String compareType = entry.getString("comparetype");
				// A matching comparison needs a non-empty comparev_tag; the dimension gets a null
				// filter and its variable is recorded in matchs, otherwise a business exception is
				// thrown.
				if (FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(compareType)) {
					String matchvariable = entry.getString("comparev_tag");
					if (StringUtils.isNotEmpty(matchvariable)) {
						this.inFilterMap.put(dimension.getID(), null);
						Map<String, Object> match = new HashMap<>(3);
						match.put("dimensionid", dimension.getID());
						match.put("comparetype", compareType);
						match.put("variable", new Object[] {matchvariable});
						matchs.add(match);
					} else {
						throw new KDBizException("IndexModelSchemaBusinessDynamic getInFilterMap erro.");
					}
				} else if (FAFParamsCompareEnum.COMPARE_IN_0.eq(compareType)) {
					// For an IN comparison, the parsed value ids become the filter; an empty parse
					// result stores null, the same as other compare types.
					final String[] parseFEvalueIds = dimension.parseFilterValues(entry.getString("comparev_tag"));
					if (parseFEvalueIds.length > 0) {
						this.inFilterMap.put(dimension.getID(), parseFEvalueIds);
					} else {
						this.inFilterMap.put(dimension.getID(), null);
					}
				} else {
					// Other compare types keep the dimension key with a null value. A repeated
					// dimension keeps its first position but takes the later entry's value.
					this.inFilterMap.put(dimension.getID(), null);
				}
			}
		}
		return this.inFilterMap;
	}

	
}

/*
 * Builds the dimension descriptions used for agent index budgets. getDimensionList first collects
 * the dimension ids of an index's entries, skipping organisation and period entries. It then loads
 * those iba_dimension records and turns each into a DTO carrying type-specific source data. Last,
 * it appends a virtual budget target column. queryAnalysisPeriod separately loads one analysis
 * period by its number.
 */
package kd.macc.iba.faf.budget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.budget.dto.AgentIndexBudgetDTO;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;

public class AgentIndexBudgetHelper {
	public static final String ASST_DATA_KEY = "bos_assistantdata_detail";

	public static List<AgentIndexBudgetDTO> getDimensionList(Long index) {
		Set<Long> dimensionids = getIndexDimensionIds(index);
		return getDimensionInfoByIds(dimensionids);
	}

	public static List<AgentIndexBudgetDTO> getDimensionInfoByIds(Set<Long> dimensionids) {
		DynamicObject[] dynamicObjects = queryIndexDimensionDys(dimensionids);
		// When no dimensions match, the list is empty and does not get the virtual budget target.
		if (dynamicObjects.length == 0) {
			return new ArrayList<>(8);
		} else {
			List<AgentIndexBudgetDTO> dtos = new ArrayList<>(dynamicObjects.length);
			for (DynamicObject dy : dynamicObjects) {
				AgentIndexBudgetDTO agentIndexBudgetDTO = buildDimMappingDTO(dy);
				dtos.add(agentIndexBudgetDTO);
			}
			// 增加一个预算目标虚拟字段
			dtos.add(buildBudgetaryTarget());
			return dtos;
		}
	}

	/**
	 * 根据指标获取对应的维度ID
	 *
	 * @param index
	 * @return
	 * @see AgentIndexBudgetHelper#getDimensionInfoByIds
	 */
	public static Set<Long> getIndexDimensionIds(Long index) {
		DynamicObject[] dynamicObjects = queryIndexDimensions(index);
		// A set, so a dimension used by several entries appears only once.
		Set<Long> dimensionids = new HashSet<>();
		for (DynamicObject dynamicObject : dynamicObjects) {
			List<Long> dimensionDataIds = dynamicObject.getDynamicObjectCollection("dimentry").stream().filter(dy -> {
				String dimNessType = dy.getString("dimnesstype");
				// Entries coded ORG ("0") or PERIOD ("1") are dropped, while ANALYSIS and any
				// other code pass through.
				return !AgentIndexDimNessEnum.ORG.getCode().equals(dimNessType)
						&& !AgentIndexDimNessEnum.PERIOD.getCode().equals(dimNessType);
			}).map(v -> v.getLong("dimension_id")).collect(Collectors.toList());
			dimensionids.addAll(dimensionDataIds);
		}
		return dimensionids;
	}

	/**
	 * 查询分析期间
	 * @param number 分析期间编码
	 * @return 期间DyObj
	 */
	public static DynamicObject queryAnalysisPeriod(String number) {
		QFilter qFilter = new QFilter("number", "=", number);
		return BusinessDataServiceHelper.loadSingle("iba_analysisperiod", qFilter.toArray());
	}

	private static AgentIndexBudgetDTO buildBudgetaryTarget() {
		// 增加一个预算目标虚拟字段
		AgentIndexBudgetDTO dto = new AgentIndexBudgetDTO();
		// Pk 0 and number "btarget" mark a column that has no dimension record behind it.
		dto.setPkId(0L);
		dto.setNumber("btarget");
		dto.setName(
				ResManager.loadKDString("预算目标", "AgentIndexBudgetHelper_0", "macc-faf-business", new Object[0]));
		dto.setType(FAFDimensionTypeEnum.OTHER.getCode());
		return dto;
	}

	private static AgentIndexBudgetDTO buildDimMappingDTO(DynamicObject dimDynamicObject) {
		AgentIndexBudgetDTO dimensionDTO = new AgentIndexBudgetDTO();
		dimensionDTO.setPkId(dimDynamicObject.getLong("id"));
		dimensionDTO.setNumber(dimDynamicObject.getString("number"));
		dimensionDTO.setName(dimDynamicObject.getString("name"));
		String dimensionType = dimDynamicObject.getString("dimensiontype");
		// PERIOD and DATE leave the type and source unset on the DTO.
		switch (FAFDimensionTypeEnum.getEnum(dimensionType)) {
			case DATABASE:
				dimensionDTO.setType(dimensionType);
				dimensionDTO
						.setBaseDataSourceNumber(dimDynamicObject.getDynamicObject("dimensionsource").getString("number"));
				break;
			case ASSISTANTDATA:
				dimensionDTO.setType(dimensionType);
				dimensionDTO.setBaseDataSourceNumber(ASST_DATA_KEY);
				dimensionDTO.setAssistantDataTypeId(dimDynamicObject.getDynamicObject("assistantsource").getLong("id"));
				break;
			case OTHER:
				dimensionDTO.setType(dimensionType);
				break;
			case DENUMS:
				// Collectors.toMap throws IllegalStateException if two enum rows share a value.
				Map<String, String> enumMap = dimDynamicObject.getDynamicObjectCollection("entryentityenums").stream()
						.collect(Collectors.toMap(dy -> dy.getString("value"), dy -> dy.getString("title")));
				dimensionDTO.setType(dimensionType);
				dimensionDTO.setEnumMap(enumMap);
				break;
			case PERIOD:
			case DATE:
			default:
				break;
		}
		return dimensionDTO;
	}

	private static DynamicObject[] queryIndexDimensions(Long indexId) {
		// Only the listed fields are loaded, so dimentry rows carry just the dimension and
		// dimnesstype.
		return BusinessDataServiceHelper.load("iba_agentindex",
				"id,name,number,dimentry.dimension,dimentry.dimnesstype", new QFilter("id", "=", indexId).toArray());
	}

	private static DynamicObject[] queryIndexDimensionDys(Set<Long> dimensionids) {
		QFilter qFilter = new QFilter("id", "in", dimensionids);
		// The field list is limited to what buildDimMappingDTO reads.
		return BusinessDataServiceHelper.load("iba_dimension",
				"id,name,number,dimensiontype,dimensionsource,assistantsource,entryentityenums", qFilter.toArray());
	}

}

/*
 * Persists risk-scan execution logs to the iba_exelog entity and risk events to iba_riskevent, and
 * passes the saved primary keys and event counts into a RiskCheckStatisticsDTO. Log models are
 * converted to DynamicObjects and saved through the "save" operation, either in batches of 1000 or
 * one at a time next to the events they describe. When events are saved, each gets a code-rule
 * bill number whose last four characters are appended to its name, and once any event is stored
 * the early-warning step runs with its business exceptions swallowed. For agent checks, an older
 * effective event that matches the new one is marked ineffective, and its read state is copied
 * onto the new event.
 */
package kd.macc.iba.rsa.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.entity.DimensionValue;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.rsa.enums.RiskExeLogResultStatusEnum;
import kd.macc.iba.rsa.model.RiskCalculateDTO;
import kd.macc.iba.rsa.model.RiskCheckStatisticsDTO;
import kd.macc.iba.rsa.model.RiskEventModel;
import kd.macc.iba.rsa.model.RiskLogModel;

/**
 * 日志信息保存
 *
 */
public class RiskLogHelper {

	/**
	 * Used only to write the risk event map to the log before the bulk save.
	 */
	private static final Log logger = LogFactory.getLog(RiskLogHelper.class);

	private RiskLogHelper() {

	}

	/**
	 * 保存执行日志
	 */
	public static List<Object> save(List<RiskLogModel> exeLogList) {
		// Null or empty input returns a fresh empty list, so callers can always addAll the result.
		if (exeLogList == null || exeLogList.isEmpty()) {
			return new ArrayList<>(0);
		}

		List<Object> result = new ArrayList<>(exeLogList.size());

		// The buffer is flushed each time it reaches 1000 entries; for example, 2500 models give
		// saves of 1000 and 1000, then 500 in the tail flush below.
		List<DynamicObject> list = new ArrayList<>(1400);
		int length = 1000;
		DynamicObject eventObj;
		for (RiskLogModel model : exeLogList) {
			eventObj = model.toDynamicObject();
			list.add(eventObj);

			if (list.size() >= length) {
				result.addAll(doSave(list.toArray(new DynamicObject[0])));
				list.clear();
			}
		}

		if (!list.isEmpty()) {
			result.addAll(doSave(list.toArray(new DynamicObject[0])));
			list.clear();
		}

		// Holds only the keys reported as successful, so it can be shorter than the input when
		// some rows fail.
		return result;
	}

	/**
	 * Runs the platform "save" operation on iba_exelog and returns only the successful primary
	 * keys; rows that fail are not reported back to the caller.
	 */
	public static List<Object> doSave(DynamicObject[] datas) {
		OperationResult save = OperationServiceHelper.executeOperate("save",
				"iba_exelog", datas, OperateOption.create());
		return save.getSuccessPkIds();
	}

	public static void saveRiskExeLog(String taskKey, String timeType, List<Object> orgList, Object periodIds,
			Long riskItemId, String errorMessage, boolean isError, RiskCheckStatisticsDTO statisticsDTO, int type,
			Long riskId, RiskCalculateDTO calculateDTO) {
		// Without orgs nothing is logged and the statistics are left untouched.
		if (orgList == null || orgList.isEmpty()) {
			return;
		}

		Date date = new Date();

		List<RiskLogModel> exeLogList = new ArrayList<>(orgList.size());

		String statusCode = isError ? RiskExeLogResultStatusEnum.FAIL.getCode()
				: RiskExeLogResultStatusEnum.SUCCESS.getCode();

		for (Object orgId : orgList) {
			// Org and period ids are parsed from their string form, so they must print as longs; a
			// null periodIds gives period 0. calculateDTO must be non-null, because it is read
			// just below.
			RiskLogModel riskLogModel = new RiskLogModel(taskKey, Long.parseLong(orgId.toString()),
					periodIds == null ? 0 : Long.parseLong(periodIds.toString()), riskItemId, statusCode, errorMessage,
					null, date, timeType, riskId, type);
			riskLogModel.setCondition(calculateDTO.getRiskTriggerCondition());
			riskLogModel.setFasIndex(calculateDTO.getFasIndexPk());
			exeLogList.add(riskLogModel);
		}

		List<Object> objectList = save(exeLogList);
		statisticsDTO.addExeLogIds(objectList);
	}

	/**
	 * 保存执行日志和风险事件
	 */
	public static void saveRiskExeLogAndEvent(String taskKey, String timeType, Long orgId, Long periodId,
			RiskCalculateDTO riskDto, RiskCheckStatisticsDTO statisticsDTO, List<RiskEventModel> riskEventDynList,
			int scanCount, int type, boolean noCodeRule) {
		if (riskEventDynList == null || riskEventDynList.isEmpty()) {
			return;
		}
		// An agent check is one whose agent index id is present and non-zero.
		boolean isAgentCheck = riskDto.getAgentIndexId() != null && riskDto.getAgentIndexId() != 0;

		// One log covers every event of this org and period; it starts as a success with an empty
		// message and risk id 0.
		RiskLogModel logModel = new RiskLogModel(taskKey, orgId, periodId, riskDto.getRiskItem().getLong("id"),
				RiskExeLogResultStatusEnum.SUCCESS.getCode(), "", null, new Date(), timeType, 0L, scanCount, type);
		// Without a usable code rule no events are saved; only a failed log is stored, and the
		// caller's event list is emptied as below.
		if (noCodeRule) {
			logModel.setResultStatus(RiskExeLogResultStatusEnum.FAIL.getCode());
			logModel.setFailMessage(ResManager.loadKDString("找不到风险预警的可用的编号规则，请检查编号规则配置情况。", "RiskLogHelper_0",
					"data-rsa-business", new Object[0]));

			OperationResult result = OperationServiceHelper.executeOperate("save",
					"iba_exelog", new DynamicObject[] { logModel.toDynamicObject() },
					OperateOption.create());

			statisticsDTO.addExeLogIds(result.getSuccessPkIds());
			riskEventDynList.clear();
			return;
		}

		List<DynamicObject> saveList = new ArrayList<>(riskEventDynList.size());

		for (RiskEventModel riskEvent : riskEventDynList) {
			// Matching runs before conversion, so the read status and read users copied from a
			// retired event reach the new DynamicObject.
			if (isAgentCheck) {
				// 如果是代理审核重复事件校验，则特殊校验是否重复
				matchSameRiskEventAndUpdate(riskEvent);
				riskEvent.setAgentIndex(riskDto.getAgentIndexId());
				riskEvent.setEffective("1");
			}
			DynamicObject dynamicObject = riskEvent.toDynamicObject();
			// The name gets the last four characters of the bill number; for example, bill number
			// ...0123 turns name "X" into "X0123", and bill numbers of four characters or fewer
			// are appended whole.
			String billNo = CodeRuleHelper.generateNumber("iba_riskevent", dynamicObject, null,
					"riskEvent-" + Uuid8.generateShortUuid());
			int length = billNo.length();
			String serialNumber = length > 4 ? billNo.substring(length - 4, length) : billNo;
			// 名称追加编号的末四位
			dynamicObject.set("billno", billNo);
			dynamicObject.set("name", riskEvent.getName() + serialNumber);
			saveList.add(dynamicObject);
		}

		// The returned saved objects supply the new ids, which are counted per org and time type
		// and then linked to the log.
		Object[] save = SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));

		List<Long> riskEventIds = new ArrayList<>(save.length);
		for (Object riskEvent : save) {
			long riskEventId = ((DynamicObject) riskEvent).getLong("id");
			statisticsDTO.addRiskEventCount(orgId, timeType, riskEventId);
			riskEventIds.add(riskEventId);
		}

		// Early warning runs only when at least one event was saved.
		if (save.length > 0) {
			executeEarlyWarn();
		}

		logModel.setRiskEventIds(ArrayUtils.toPrimitive(riskEventIds.toArray(new Long[0])));
		logModel.setCondition(riskDto.getRiskTriggerCondition());
		logModel.setFasIndex(riskDto.getFasIndexPk());

		// The caller's list is emptied once its events are stored, so reusing the list starts from
		// nothing.
		riskEventDynList.clear();

		OperationResult result = OperationServiceHelper.executeOperate("save",
				"iba_exelog", new DynamicObject[] { logModel.toDynamicObject() },
				OperateOption.create());

		statisticsDTO.addExeLogIds(result.getSuccessPkIds());
	}

	/**
	 * 保存执行日志和风险事件
	 */
	public static void saveRiskExeLogAndEvent(String taskKey, Map<Long, DynamicObject> riskDynMap,
			RiskCheckStatisticsDTO statisticsDTO, Map<Long, Integer> riskScanCountMap, int type, boolean noCodeRule,
			Map<Object, DynamicObject> riskMap, Map<Long, String> risklevelMap, String date) {

		// In this map-based form, each event gets one failed log per distinct risk item among its
		// entries, and nothing is saved as an event.
		if (noCodeRule) {
			for (DynamicObject riskEventDyn : riskDynMap.values()) {
				List<Long> riskItemIds = new ArrayList<>(10);
				DynamicObjectCollection entryentity = riskEventDyn.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : entryentity) {
					long riskItemId = entry.getLong("riskriskitem");
					// Duplicates are tracked per event only, so the same risk item in two events
					// produces two logs.
					if (!riskItemIds.contains(riskItemId)) {
						riskItemIds.add(riskItemId);
						String timeType = entry.getString("timetypeentry");
						// Entries with time type bd_period use the accounting period; every other
						// time type uses the analysis period.
						long periodId = "bd_period".equals(timeType)
								? riskEventDyn.getLong("accountperiod_id")
								: riskEventDyn.getLong("analysisperiod_id");
						long riskId = riskEventDyn.getLong("risk");

						// remove hands the scan count to the first log built for a risk id; later
						// logs for the same risk get the value remove returns for a missing key.
						RiskLogModel logModel = new RiskLogModel(taskKey, riskEventDyn.getLong("org_id"), periodId,
								entry.getLong("riskriskitem"), RiskExeLogResultStatusEnum.FAIL.getCode(),
								ResManager.loadKDString("找不到风险预警的可用的编号规则，请检查编号规则配置情况。", "RiskLogHelper_0",
										"data-rsa-business", new Object[0]),
								null, new Date(), timeType, riskId, riskScanCountMap.remove(riskId), type);

						OperationResult result = OperationServiceHelper.executeOperate("save",
								"iba_exelog", new DynamicObject[] { logModel.toDynamicObject() },
								OperateOption.create());

						statisticsDTO.addExeLogIds(result.getSuccessPkIds());

					}
				}
			}

			return;
		}

		// Any failure below is rethrown as a KDBizException that carries only the original
		// message.
		try {
			// The level must be resolved first, because the name built next looks up the event's
			// risklevel_id in risklevelMap.
			setMinSeqRiskLevel(riskDynMap);
			setBillnoAndName(riskDynMap, riskMap, date, risklevelMap);

			logger.info("[DATA-RSA] riskDynMap:" + riskDynMap.values());

			// All events are stored in one call, and statistics are then refreshed for every risk
			// id in the map.
			Object[] save = SaveServiceHelper.save(riskDynMap.values().toArray(new DynamicObject[0]));
			RiskHelper.batchUpdateStatistics(new ArrayList<>(riskDynMap.keySet()));

			for (Object riskEvent : save) {
				List<Long> riskItemIds = new ArrayList<>(10);
				DynamicObject riskEventDyn = (DynamicObject) riskEvent;
				DynamicObjectCollection entryentity = riskEventDyn.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : entryentity) {
					long riskItemId = entry.getLong("riskriskitem");
					// Counted once for every entry, including entries that repeat a risk item.
					statisticsDTO.addRiskEventCount(riskEventDyn.getLong("org_id"), entry.getString("timetypeentry"),
							riskEventDyn.getLong("id"));

					if (!riskItemIds.contains(riskItemId)) {
						riskItemIds.add(riskItemId);
						String timeType = entry.getString("timetypeentry");
						long periodId = "bd_period".equals(timeType)
								? riskEventDyn.getLong("accountperiod_id")
								: riskEventDyn.getLong("analysisperiod_id");
						// Each log here links exactly the one event it was built from.
						long riskId = riskEventDyn.getLong("risk_id");
						RiskLogModel logModel = new RiskLogModel(taskKey, riskEventDyn.getLong("org_id"), periodId,
								entry.getLong("riskriskitem_id"), RiskExeLogResultStatusEnum.SUCCESS.getCode(), "",
								new long[] { riskEventDyn.getLong("id") }, new Date(), timeType, riskId,
								riskScanCountMap.remove(riskId), type);

						OperationResult result = OperationServiceHelper.executeOperate("save",
								"iba_exelog", new DynamicObject[] { logModel.toDynamicObject() },
								OperateOption.create());
						statisticsDTO.addExeLogIds(result.getSuccessPkIds());

					}
				}
			}

			if (save.length > 0) {
				executeEarlyWarn();
			}
		} catch (Exception e) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("数据库事务异常： %s", "RiskLogHelper_1", "data-rsa-business", new Object[0]),
					e.getMessage()));
		}
	}

	/**
	 * Business exceptions from early warning are swallowed so that a warning failure does not
	 * abort the save; other runtime exceptions still propagate.
	 */
	private static void executeEarlyWarn() {
		try {
			EarlyWarnHelper.execute();
		} catch (KDBizException e) {
		}
	}

	/**
	 * Every key of riskDynMap must be present in riskMap, because the risk's name is read from it
	 * with no null check.
	 */
	private static void setBillnoAndName(Map<Long, DynamicObject> riskDynMap, Map<Object, DynamicObject> riskMap,
			String date, Map<Long, String> risklevelMap) {
		for (Map.Entry<Long, DynamicObject> entry : riskDynMap.entrySet()) {
			DynamicObject riskEvent = entry.getValue();
			String name = RiskEventHelper.genRiskEventName(riskMap.get(entry.getKey()).getString("name"),
					risklevelMap.get(riskEvent.getLong("risklevel_id")), date);

			String billNo = CodeRuleHelper.generateNumber("iba_riskevent", riskEvent, null,
					"riskEvent-" + Uuid8.generateShortUuid());
			int length = billNo.length();
			String serialNumber = length > 4 ? billNo.substring(length - 4, length) : billNo;
			// 名称追加编号的末四位
			riskEvent.set("billno", billNo);
			riskEvent.set("name", name + serialNumber);
		}
	}

	/**
	 * 动态化修改最小序列号的风险级别
	 */
	private static void setMinSeqRiskLevel(Map<Long, DynamicObject> riskDynMap) {
		// For each event, the entries' early-warning levels are queried and the key ranked first
		// by risklevelseq is kept; for example, levels with seq 3 and 1 yield the seq-1 level. If
		// none is found, the level is left unchanged.
		for (DynamicObject riskEvent : riskDynMap.values()) {
			DynamicObjectCollection entryEntity = riskEvent.getDynamicObjectCollection("entryentity");
			List<Long> riskLevelIds = new ArrayList<>(entryEntity.size());
			for (DynamicObject entry : entryEntity) {
				riskLevelIds.add(entry.getLong("earlywarnlevel"));
			}
			List<Object> riskLevelIdList = QueryServiceHelper.queryPrimaryKeys(
					"iba_risklevel", new QFilter[] { new QFilter("id", "in", riskLevelIds.toArray()) },
					"risklevelseq", 1);
			if (!riskLevelIdList.isEmpty()) {
				riskEvent.set("risklevel_id", riskLevelIdList.get(0));
			}
		}
	}

	/**
	 * 风险事件查找重复数据,并进行数据处理将待处理设置为无效，有效的设置为1和当前处理移除
	 */
	public static void matchSameRiskEventAndUpdate(RiskEventModel riskEvent) {
		// A candidate has the same level, org, period, index, value and range as the new event,
		// and must still be effective.
		QFilter filter = new QFilter("risklevel", "=", riskEvent.getRiskLevelId());
		filter.and("org", "=", riskEvent.getOrgId())
				.and("period", "=", riskEvent.getPeriodId())
				.and("fasindex", "=", riskEvent.getFasindexId())
				.and("value", "=", riskEvent.getValue()).and("rang", "=", riskEvent.getRang())
				.and("effective", "=", "1");

		Map<Object, DynamicObject> rsaRiskEvent = BusinessDataServiceHelper.loadFromCache("iba_riskevent",
				new QFilter[] { filter });
		if (rsaRiskEvent == null || rsaRiskEvent.size() <= 0) {
			return;
		}
		for (DynamicObject value : rsaRiskEvent.values()) {
			// The trigger conditions must match before the other dimensions are compared.
			if (!conditionMatch(riskEvent.getConditionJson(), value.getString("conditionjson_tag"))) {
				continue;
			}
			String otherDimensionTag = value.getString("otherdimensionvalue_tag");
			// A stored event with no other dimensions matches only a new event that also has none.
			if (StringUtils.isEmpty(otherDimensionTag)) {
				if (riskEvent.getOtherDimension() != null && !riskEvent.getOtherDimension().isEmpty()) {
					continue;
				} else {
					// The first match is retired: the new event inherits its read status and the
					// ids of users whose viewstatus is "1", and the old event is set to effective
					// "0" and updated. Only one event is retired per call.
					riskEvent.setReadStatus(value.getString("readstatus"));
					value.set("effective", "0");
					Set<Long> userSetIds = value.getDynamicObjectCollection("userentryentity").stream()
							.filter(x -> "1".equals(x.getString("viewstatus")))
							.map(x -> x.getLong("informuser.id")).collect(Collectors.toSet());
					riskEvent.setReadUserIds(userSetIds);
					SaveServiceHelper.update(value);
					return;
				}
			}
			// The stored JSON is indexed by dimension id so each of the new event's dimensions can
			// be looked up directly.
			List<DimensionValue> otherDimensions = JSON.parseObject(otherDimensionTag,
					new TypeReference<List<DimensionValue>>() {
					});
			Map<Long, Object> otherDimensionMap = new HashMap<>(otherDimensions.size());
			for (DimensionValue dimension : otherDimensions) {
				otherDimensionMap.put(dimension.getDimensionId(), dimension.getValue());
			}
			List<DimensionValue> otherDimension = riskEvent.getOtherDimension() == null ? new ArrayList<>(0)
					: riskEvent.getOtherDimension();
			if (otherDimension.size() != otherDimensionMap.size()) {
				continue;
			}
			boolean equal = true;

			for (DimensionValue dimensionValue : otherDimension) {
				Object dimensionV = otherDimensionMap.get(dimensionValue.getDimensionId());
				// Integers are widened to Long so they compare equal to the new event's values;
				// for example, a parsed Integer 5 becomes 5L.
				if (dimensionV instanceof Integer) {
					dimensionV = Long.valueOf(dimensionV.toString());
				}
				if ((dimensionV == null && dimensionValue.getValue() == null)
						|| (dimensionV != null && dimensionV.equals(dimensionValue.getValue()))) {
					// Matched ids are removed, so an empty map at the end means every stored
					// dimension was matched exactly once.
					otherDimensionMap.remove(dimensionValue.getDimensionId());
				} else {
					equal = false;
					break;
				}
			}
			if (equal && otherDimensionMap.isEmpty()) {
				riskEvent.setReadStatus(value.getString("readstatus"));
				value.set("effective", "0");
				Set<Long> userSetIds = value.getDynamicObjectCollection("userentryentity").stream()
						.filter(x -> "1".equals(x.getString("viewstatus")))
						.map(x -> x.getLong("informuser.id")).collect(Collectors.toSet());
				riskEvent.setReadUserIds(userSetIds);
				SaveServiceHelper.update(value);
				return;
			}
		}
	}

	/**
	 * 校验触发条件是否一致
	 *
	 * @return boolean true则一致，false不一致
	 */
	public static boolean conditionMatch(String condition, String conditionOld) {
		// Two blank conditions count as equal, while exactly one blank condition never matches.
		if (kd.bos.dataentity.utils.StringUtils.isBlank(condition)
				&& kd.bos.dataentity.utils.StringUtils.isBlank(conditionOld)) {
			return true;
		} else if (kd.bos.dataentity.utils.StringUtils.isBlank(condition)
				|| kd.bos.dataentity.utils.StringUtils.isBlank(conditionOld)) {
			return false;
		} else {
			boolean ifMatch = true;
			// Both strings parse to lists of maps that are indexed by "dim"; a duplicate dim makes
			// toMap throw.
			List<Map<String, Object>> conditionList = FAFUtils
					.cast(SerializationUtils.fromJsonStringToList(condition, Map.class));
			List<Map<String, Object>> conditionOldList = FAFUtils
					.cast(SerializationUtils.fromJsonStringToList(conditionOld, Map.class));
			if (conditionList.size() != conditionOldList.size()) {
				ifMatch = false;
				return ifMatch;
			}

			Map<Object, Map<String, Object>> conditionMap = conditionList.stream()
					.collect(Collectors.toMap(x -> x.get("dim"), x -> x));
			Map<Object, Map<String, Object>> conditionOldMap = conditionOldList.stream()
					.collect(Collectors.toMap(x -> x.get("dim"), x -> x));
			for (Map.Entry<Object, Map<String, Object>> entry : conditionMap.entrySet()) {
				Object dim = entry.getKey();
				Map<String, Object> oldMap = conditionOldMap.get(dim);
				if (oldMap == null) {
					ifMatch = false;
					return ifMatch;
				}
				Map<String, Object> condiMap = entry.getValue();
				// The comparison operator under "cp" must be equal for each dim.
				if (!condiMap.get("cp").equals(oldMap.get("cp"))) {
					ifMatch = false;
					return ifMatch;
				}
				// Values are compared as unordered token sets. Their lengths must be equal first,
				// and the tokens are split on newlines when the new value contains one, otherwise
				// on commas; for example, "1,2" matches "2,1" but not "1,3".
				Object vid = condiMap.getOrDefault("vid", "");
				Object oldVid = oldMap.getOrDefault("vid", "");

				// 过滤数据存在换行的情况
				if (vid.toString().length() != oldVid.toString().length()) {// 长度不一致不需要调用Arrays.sort转换String[]
					return false;
				}
				if (vid.toString().contains("\n")) {
					// 包含换行
					String[] split = vid.toString().split("\n");
					String[] oldSplit = oldVid.toString().split("\n");
					Arrays.sort(split);
					Arrays.sort(oldSplit);
					if (!Arrays.equals(split, oldSplit)) {
						ifMatch = false;
						return ifMatch;
					}
				} else {
					// 逗号分割
					String[] split = vid.toString().split(",");
					String[] oldSplit = oldVid.toString().split(",");
					Arrays.sort(split);
					Arrays.sort(oldSplit);
					if (!Arrays.equals(split, oldSplit)) {
						ifMatch = false;
						return ifMatch;
					}
				}

			}
			return ifMatch;
		}
	}
}

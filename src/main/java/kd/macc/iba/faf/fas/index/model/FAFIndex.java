/*
 * Models one node of an index calculation. Every instance keeps a root, which is itself when built
 * without one. The org dimension, period dimension and date process fall back to the root's values
 * when they are unset on this node, and grouper always reads the root's grouping fields.
 * getDimensions lazily works out the dimensions shared by all elementary indexes, moves org and
 * period to the front and caches the list. getParamsKey combines the grouping fields, comparison
 * types and process flag into one string.
 */
package kd.macc.iba.faf.fas.index.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.bservice.index.IndexCalcParam;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.fas.enums.FAFComparisonMetaEnum;

public class FAFIndex extends FAFComparisonProcess {
  private static final long serialVersionUID = 1L;
  
  //指标id
  private final Object pkValue;
  //定义的原始指标
  protected FAFIndex root;
  /**
   * Mutable lists handed out by their getters, with no setters. grouper uses the root's grouping
   * list, but getParamsKey uses this node's own list.
   */
  List<String> paramsGrouperFields = new ArrayList<>();
  List<QFilter> paramsQFilters = new ArrayList<>();
  //指标编码、名称
  private String number;
  private String name;
  //所属指标体系
  private Object system;
  
  private Integer precision;
  //原子指标
  private Map<String, FAFIndex> elementaryIndexMap;
  //全部指标(含各级计算层级)
  private Map<String, FAFIndex> allIndexMap;
  //是否有对比过程
  private boolean isIncludeProcess = true;
  //是否计算上卷指标
  private boolean isIndexRollUp = false;
  //是否微服务引擎
  private boolean microservice = false;
  //组织维度
  private DynamicObject dimOrg;
  //期间维度
  private DynamicObject dimPeriod;
  
  private List<DynamicObject> dimensions;
  //日期处理
  private FAFDateProcess dateProcess;
  
  private String requestSource = "test";
  private Tuple<String, Integer> analysisPeriodTuple;
  
  private String sceneType;
  
  private IndexCalcParam mixParams = new IndexCalcParam();
  
  private Map<Long,Long> periodOffsetMap = new HashMap<>(16);
  private int offSetFuncValue = 0;  //记录 offSetFuncValue 方法取值

  /**
   * A null root makes the node its own root, so root is set to a non-null value and the
   * root-fallback getters end at this node.
   */
  public FAFIndex(FAFIndex root, Object pkValue) {
    if (root == null) {
      this.root = this;
    } else {
      this.root = root;
    }
    this.pkValue = pkValue;
  }
  
  public Object getPkValue() {
    return pkValue;
  }
  
  public String getNumber() {
    return number;
  }
  
  public void setNumber(String number) {
    this.number = number;
  }
  
  public String getName() {
    return name;
  }
  
  public void setName(String name) {
    this.name = name;
  }

  public Object getSystem() {
    return system;
  }
  
  public void setSystem(Object pkValueSystem) {
    this.system = pkValueSystem;
  }
  
  /**
   * A missing precision or one above 10 is reported as 10: null or 12 gives 10, while 4 gives 4.
   * There is no lower bound, and getScale returns the same value.
   */
  public Integer getPrecision() {
    if (precision == null || precision > 10) {
      return 10;
    }
    return precision;
  }
  
  public void setPrecision(Integer precision) {
    this.precision = precision;
  }
  
  public String getRequestSource() {
    return requestSource;
  }
  
  public void setRequestSource(String requestSource) {
    this.requestSource = requestSource;
  }

  public Map<String, FAFIndex> getElementaryIndexMap() {
    return elementaryIndexMap;
  }
  
  public void setElementaryIndexMap(Map<String, FAFIndex> map) {
    this.elementaryIndexMap = map;
  }

  public Map<String, FAFIndex> getAllIndexMap() {
    return allIndexMap;
  }

  public void setAllIndexMap(Map<String, FAFIndex> allIndexMap) {
    this.allIndexMap = allIndexMap;
  }

  /**
   * When this node has no org, the root's value is copied into this field and kept, so later
   * changes to the root are not seen here. If the root has none either, the lookup repeats on the
   * next call.
   */
  public DynamicObject getDimensionOrg() {
    if (this.dimOrg == null) {
      this.dimOrg = this.root.dimOrg;
    }
    return dimOrg;
  }
  
  public void setDimensionOrg(DynamicObject dimOrg) {
    this.dimOrg = dimOrg;
  }
  
  /**
   * Uses the same root fallback and caching as the org getter. getPeriodFieldName goes through
   * this getter, so it sees the root's period as well.
   */
  public DynamicObject getDimensionPeriod() {
    if (this.dimPeriod == null) {
      this.dimPeriod = this.root.dimPeriod;
    }
    return dimPeriod;
  }
  
  public void setDimensionPeriod(DynamicObject dimPeriod) {
    this.dimPeriod = dimPeriod;
  }

  public List<QFilter> getParamsQFilters() {
    return paramsQFilters;
  }
  
  public List<String> getParamsGrouperFields() {
    return paramsGrouperFields;
  }

  /**
   * Computed once and cached. elementaryIndexMap must be set and hold only FAFElementaryIndex
   * values. The first index's dimension list is taken, and retainAll narrows it by each later one,
   * so only dimensions shared by all survive, in the first list's order. Example: [org, period,
   * product] and [period, product, customer] give [period, product], and the sort then keeps
   * period first.
   */
  public List<DynamicObject> getDimensions() {
    if (null == this.dimensions) {
      for (FAFIndex fasIndex : this.elementaryIndexMap.values()) {
        FAFElementaryIndex elementaryIndex = ((FAFElementaryIndex)fasIndex);
        List<Dimension> dimensionList = elementaryIndex.getModel().getDimensions();
        List<DynamicObject> collect = dimensionList.stream().map(BusinessDynamic::getDynamic).collect(Collectors.toList());
        if (this.dimensions == null) {
          this.dimensions = collect;
        } else {
          this.dimensions.retainAll(collect);
        }
      }
      if (this.dimensions == null) {
        // No elementary indexes gives an immutable empty list, cached like any other result.
        this.dimensions = Collections.emptyList();
      } else {
        // List.sort is stable, so the org dimension goes first, then the period dimension, and the
        // rest keep their order. The fields are read directly, so a dimension inherited only from
        // the root is not moved unless its getter has already copied it.
        this.dimensions.sort((o1, o2) -> {
          if (this.dimOrg != null) {
            if (this.dimOrg.getPkValue().equals(o1.getPkValue())) {
              return -1;
            } else if (this.dimOrg.getPkValue().equals(o2.getPkValue())) {
              return 1;
            }
          }
          if (this.dimPeriod != null) {
            if (this.dimPeriod.getPkValue().equals(o1.getPkValue())) {
              return -1;
            } else if (this.dimPeriod.getPkValue().equals(o2.getPkValue())) {
              return 1;
            }
          }
          return 0;
        });
      }
    }
    return this.dimensions;
  }
  
  public FAFIndex getRoot() {
    return root;
  }
  
  public String getIndexName() {
    return getName();
  }
  
  /**
   * Puts the NONE comparison prefix in front of the raw number; getOriginalIndexNumber returns the
   * number unchanged.
   */
  public String getIndexNumber() {
    return FAFComparisonMetaEnum.NONE.getPrefix() + this.number;
  }
  
  public String getOriginalIndexNumber() {
    return this.number;
  }
  
  /**
   * Returns the root's grouping fields as an array, or an empty array when that list is null.
   */
  public String[] grouper() {
    List<String> grouper = this.root.getParamsGrouperFields();
    if (grouper == null) {
      return new String[0];
    }
    return grouper.toArray(new String[0]);
  }
  
  public int getScale() {
    return getPrecision();
  }
  
  /**
   * Throws a localized business exception when neither this node nor its root has a period
   * dimension; otherwise returns that dimension's number.
   */
  public String getPeriodFieldName() {
    if (getDimensionPeriod() == null) {
      throw new KDBizException(ResManager.loadKDString("指标计算缺少必要维度。", "FAFIndex_0", "macc-faf-business", new Object[0]));
    }
    return this.dimPeriod.getString("number");
  }
  
  public boolean isIncludeProcess() {
    return isIncludeProcess;
  }
  
  public void setIncludeProcess(boolean includeProcess) {
    isIncludeProcess = includeProcess;
  }
  
  public boolean isMicroservice() {
    return microservice;
  }
  
  public void setMicroservice(boolean microservice) {
    this.microservice = microservice;
  }
  
  /**
   * Falls back to the root's date process. If the root has none, a new one is created and stored
   * only on this node, so each such node gets its own instance.
   */
  public FAFDateProcess getDateProcess() {
    if (this.dateProcess == null) {
      if (this.root.dateProcess == null) {
        this.dateProcess = new FAFDateProcess();
      } else {
        this.dateProcess = this.root.dateProcess;
      }
    }
    return dateProcess;
  }
  
  public void setDateProcess(FAFDateProcess dateProcess) {
    this.dateProcess = dateProcess;
  }

  @Override
  public String toString() {
    return name + '(' + number + ')';
  }

  /**
   * The fields and comparison types are each sorted and joined with "_", appended with no
   * separator between them, and followed by the process flag. Example: fields [period, org], types
   * [b, a] and the process on give "org_perioda_btrue".
   */
  @Override
  public String getParamsKey() {
    String str = "";
    List<String> fields = getParamsGrouperFields();
    if (fields != null) {
      str = fields.stream().sorted().collect(Collectors.joining("_"));
    }
    List<String> ctlist = getComparisonTypeList();
    if (ctlist != null) {
      str += ctlist.stream().sorted().collect(Collectors.joining("_"));
    }
    str += isIncludeProcess();
    return str;
  }

  /**
   * Goes through getDimensionOrg, so the root's org is used when this node has none; "" is passed
   * as the default number.
   */
  public String getOrgNumber() {
    return (String) FAFUtils.safeGet(getDimensionOrg(),"number","");
  }

  public IndexCalcParam getMixParams() {
    return this.mixParams;
  }

  public void setMixParams(IndexCalcParam mixParams) {
    this.mixParams = mixParams;
  }

  public Map<Long, Long> getPeriodOffsetMap() {
    return periodOffsetMap;
  }

  public void setPeriodOffsetMap(Map<Long, Long> periodOffsetMap) {
    this.periodOffsetMap = periodOffsetMap;
  }

  public int getOffSetFuncValue() {
    return offSetFuncValue;
  }

  public void setOffSetFuncValue(int offSetFuncValue) {
    this.offSetFuncValue = offSetFuncValue;
  }
  
  public boolean isIndexRollUp() {
    return isIndexRollUp;
  }
  
  public void setIndexRollUp(boolean indexRollUp) {
    isIndexRollUp = indexRollUp;
  }

  public void setAnalysisPeriodTuple(Tuple<String, Integer> analysisPeriodTuple) {
    this.analysisPeriodTuple = analysisPeriodTuple;
  }

  public Tuple<String, Integer> getAnalysisPeriodTuple() {
    return analysisPeriodTuple;
  }
  public void setSceneType(String sceneType) {
    this.sceneType = sceneType;
  }

  public String getSceneType() {
    return sceneType;
  }
}

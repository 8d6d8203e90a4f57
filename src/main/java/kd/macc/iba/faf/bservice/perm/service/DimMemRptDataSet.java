/*
 * Turns the member-scope entry lines of one permission record into report rows of record id,
 * dimension name, data-permission type, permission type and data-scope value. One entry line can
 * expand into several rows, one per member in its comma-separated datascopev_tag, optionally
 * narrowed by dimMemberMap. The anonymous iterator keeps the current entry and a member iterator
 * between calls to make this expansion. Dimensions and base-data names are cached in the two maps,
 * so repeated lookups query only once.
 */
package kd.macc.iba.faf.bservice.perm.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.env.Environment;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.bservice.perm.DataPermTypeEnum;
import kd.macc.iba.faf.bservice.perm.PermRptFieldMultiLang;
import kd.macc.iba.faf.bservice.perm.PermissionTypeEnum;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;

public class DimMemRptDataSet extends AbstractDataSet {

  protected int rowCount = -1;

  private Iterator<DynamicObject> iterator;
  /**
   * Dimension objects keyed by dimension_id, filled on first use by computeIfAbsent.
   */
  private final Map<Object, Dimension> dimensionMap = new HashMap<>();
  /**
   * Base-data name caches: outer key is the base entity number, inner map goes from id string to
   * name. Dimensions that share a base entity share one inner map.
   */
  private final Map<String, Map<String, String>> idToNameMap = new HashMap<>();
  private final Long id;
  private final Map<String, Set<String>> dimMemberMap;
  private final String[] fieldNames;

  public DimMemRptDataSet(Long id, List<DynamicObject> memberScopeEntry, Map<String, Set<String>> dimMemberMap) {
    super("DimMemRptDataSet", (Environment) (Object) Algo.create("faf.dataset.custom"));
    this.id = id;
    this.dimMemberMap = dimMemberMap;
    // Sized for id plus the four names below; changing fieldNames means changing this length too.
    Field[] fields = new Field[5];
    int pos = 0;
    fields[pos++] = new Field("id", "id", DataType.LongType, true);

    fieldNames = new String[]{
            PermRptFieldMultiLang.dimension.getCode(),
            PermRptFieldMultiLang.datapermtype.getCode(),
            PermRptFieldMultiLang.permissiontype.getCode(),
            PermRptFieldMultiLang.datascopev.getCode()
    };
    for (String fieldName : fieldNames) {
      fields[pos++] = new Field(fieldName, DataType.StringType, true);
    }

    this.rowMeta = new RowMeta(fields);
    iterator = memberScopeEntry.iterator();
  }

  public String[] getFieldNames() {
    return fieldNames;
  }

  @Override
  protected InnerRowIterator createIterator() {

    return new InnerRowIterator() {
      private DynamicObject entry;
      private Iterator<String> stringIterator;
      @Override
      public boolean _hasNext() {
        // More rows remain if another entry line exists or the current line still has members
        // pending.
        if (iterator.hasNext()) {
          return true;
        }
        return stringIterator != null && stringIterator.hasNext();
      }

      @Override
      public Row _next() {
        try {
          // A new entry line is taken only when no member iterator is pending; otherwise the same
          // line is reused for its next member.
          if(entry == null || stringIterator == null) {
            entry = iterator.next();
          }
          Object[] object = new Object[rowMeta.getFieldCount()];
          Dimension dimension = computeIfAbsent(entry.get("dimension_id"));
          int pos = 0;
          object[pos++] = id;
          object[pos++] = dimension.getName();
          DataPermTypeEnum datapermtype = DataPermTypeEnum.getEnum(entry.getString("datapermtype"));
          // Only the two member-based types fill the permission-type and data-scope columns; for
          // other types those columns stay null.
          object[pos++] = datapermtype.getCode();
          if (DataPermTypeEnum.MEMBER_AND_SUMMARY.eq(datapermtype) || DataPermTypeEnum.MEMBER_ONLY.eq(datapermtype)) {
            // 这两种数据权限类型需要输出权限类型和数据范围
            object[pos] = PermissionTypeEnum.getEnum(entry.getString("permissiontype")).getCode();

            if(StringUtils.isNotBlank(object[pos])) {
              if(stringIterator == null ) {
                String datascopevTag = entry.getString("datascopev_tag");
                // For example, a tag ",a,b," splits into "", "a", "b", ""; the empty pieces are
                // dropped, leaving a and b.
                String[] split = datascopevTag.split(",");
                Stream<String> stringStream = Arrays.stream(split).filter(StringUtils::isNotEmpty);
                Set<String> objects = dimMemberMap.get(String.valueOf(dimension.getPkValue()));

                // If dimMemberMap lists members for this dimension, only tag members in that set
                // are shown; with an empty or missing set, all tag members are shown. With tag a,b
                // and set {b}, one row is produced, for b.
                if(objects != null && !objects.isEmpty()) {
                  stringIterator = stringStream.filter(objects::contains).iterator();
                } else {
                  stringIterator = stringStream.iterator();
                }
                // Loads names for every tag id in one query before convertTo runs, so convertTo
                // usually hits the cache.
                preLoad(dimension, split);
              }

              if(stringIterator.hasNext()) {
                // Pre-increment moves past the permission-type column to the data-scope column.
                object[++pos] = convertTo(dimension, stringIterator.next());
              } else {
                // 没有可显示的成员时 id 置 0
                object[0]=0L;
                object[++pos] = "-";
              }
            } else {
              // A blank permission-type code leaves the member iterator null, so the line yields
              // one row with an empty scope.
              object[++pos] = "";
            }
            // Resetting once the members run out makes the next call advance to the next entry
            // line.
            if(stringIterator != null && !stringIterator.hasNext()) {
              stringIterator=null;
            }
          }
          return RowFactory.createRow(rowMeta, object);
        } catch (Exception ex) {
          // Any failure while building a row is rethrown through FAFUtils.bizExption.
          throw FAFUtils.bizExption(ex);
        }
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  @Override
  protected RowMeta createTargetRowMeta() {
    return this.rowMeta;
  }

  @Override
  public void realClose() {
    iterator = null;
  }

  private Dimension computeIfAbsent(Object pkvalue) {
    // Dimension.create runs at most once per distinct dimension_id for this data set.
    return dimensionMap.computeIfAbsent(pkvalue, (key) -> Dimension.create(pkvalue));
  }

  public Map<String, String> getIdToNameMap(String baseentity) {
    return idToNameMap.computeIfAbsent(baseentity, (key) -> new HashMap<>());
  }

  /**
   * Database-type dimensions map ids to base-data names, DENUMS dimensions delegate to the
   * dimension itself, and other types show the raw key.
   */
  private Object convertTo(Dimension dimension, String key) {
    if (dimension.getDimensiontype().isDataBaseType()) {
      String name = getIdToNameMap(dimension.getBaseEntityNumber()).get(key);
      if (StringUtils.isEmpty(name)) {
        DataType dataType = dimension.getDataType();
        // On a cache miss, the key is converted to the dimension's data type and one name row is
        // queried. The name is cached, and it stays null if no row matches.
        QFilter qFilter = new QFilter("id", "=", dataType.convertValue(key));
        DataSet dataSet = QueryServiceHelper.queryDataSet("faf.query.idToName",
            dimension.getBaseEntityNumber(),
            "name",
            qFilter.toArray(),
            null,
            1);
        try {
          for (Row row : dataSet) {
            String nameV = row.getString("name");
            getIdToNameMap(dimension.getBaseEntityNumber()).put(key, nameV);
            name = nameV;
          }
        } finally {
          dataSet.close();
        }
      }
      return name;
    } else if (dimension.getDimensiontype() == FAFDimensionTypeEnum.DENUMS) {
      return dimension.convertToName(key);
    } else {
      return key;
    }
  }

  private void preLoad(Dimension dimension, String[] split) {
    if (dimension.getDimensiontype().isDataBaseType()) {
      DataType dataType = dimension.getDataType();
      String baseEntityNumber = dimension.getBaseEntityNumber();
      // Ids are converted to the dimension's data type for the in filter. Results are cached under
      // String.valueOf(id) so they match the split tag strings, and at most 100000 rows are read.
      Set<Object> collect = Arrays.stream(split).filter(StringUtils::isNotEmpty).map(dataType::convertValue)
          .collect(Collectors.toSet());
      QFilter qFilter = new QFilter("id", "in", collect);
      DataSet dataSet = QueryServiceHelper.queryDataSet("faf.dimmemperm",
              baseEntityNumber,
              "id,name",
              qFilter.toArray(),
              null, 100000);
      try {
        for (Row row : dataSet) {
          getIdToNameMap(baseEntityNumber).put(String.valueOf(row.get("id")), row.getString("name"));
        }
      } finally {
        dataSet.close();
      }
    }
  }
}

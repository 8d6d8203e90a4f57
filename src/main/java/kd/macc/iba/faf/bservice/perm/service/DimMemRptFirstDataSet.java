/*
 * Builds the leading report columns, one row per DimMemPermRptFirstColumn. Each value comes from
 * findValue, looked up by field name. Columns are schema, then the chosen start columns in the
 * order given, each optionally preceded by a number column, and finally a non-nullable id. For
 * example, with showNumber true and start columns [user], the fields are schema number, schema
 * name, user number, user name and id.
 */
package kd.macc.iba.faf.bservice.perm.service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.env.Environment;
import kd.macc.iba.faf.bservice.perm.PermRptFieldMultiLang;
import kd.macc.iba.faf.bservice.perm.service.dto.DimMemPermRptFirstColumn;
import kd.macc.iba.faf.bservice.perm.service.dto.DimMemPermRptParam;
import kd.macc.iba.faf.common.FAFUtils;

public class DimMemRptFirstDataSet extends AbstractDataSet {

  protected int rowCount = -1;

  private Iterator<DimMemPermRptFirstColumn> iterator;
  private final boolean showNumber;
  private final String[] fieldNames;

  public DimMemRptFirstDataSet(List<DimMemPermRptFirstColumn> firstColumns, DimMemPermRptParam rptParam) {
    super("DimMemRptFirstDataSet", (Environment) (Object) Algo.create("faf.dataset.custom"));
    // Must be set before the addFieldToList calls, because that helper reads this field to decide
    // on number columns.
    this.showNumber = rptParam.getShowNumber();
    List<Field> list = new ArrayList<>();

    addFieldToList(list, PermRptFieldMultiLang.schema);

    List<PermRptFieldMultiLang> showStartCols = rptParam.getShowStartCols();
    for (PermRptFieldMultiLang showStartCol : showStartCols) {
      addFieldToList(list, showStartCol);
    }
    // 这个要永远放后面
    list.add(new Field("id", "id", DataType.LongType, false));
    // Names are copied in the same order as the fields, so getFieldNames matches the row layout.
    fieldNames = new String[list.size()];
    for(int i=0; i<list.size(); i++) {
      fieldNames[i] = list.get(i).getName();
    }
    this.rowMeta = new RowMeta(list.toArray(new Field[0]));
    iterator = firstColumns.iterator();
  }

  private void addFieldToList(List<Field> list, PermRptFieldMultiLang multiLang){
    if(showNumber) {
      list.add(new Field(multiLang.getNumberCode(), DataType.StringType, true));
    }
    list.add(new Field(multiLang.getNameCode(), DataType.StringType, true));
  }



  @Override
  protected InnerRowIterator createIterator() {

    return new InnerRowIterator() {
      @Override
      public boolean _hasNext() {
        return iterator.hasNext();
      }

      @Override
      public Row _next() {
        try {
          DimMemPermRptFirstColumn column = iterator.next();

          Object[] object = new Object[rowMeta.getFieldCount()];
          int pos = 0;
          String[] fieldNames = rowMeta.getFieldNames();
          // Values are filled positionally in rowMeta order, so the row array always lines up with
          // the fields.
          for (String fieldName : fieldNames) {
            object[pos++] = column.findValue(fieldName);
          }
          return RowFactory.createRow(rowMeta, object);
        } catch (Exception ex) {
          // Failures from the column lookup are rethrown through FAFUtils.bizExption.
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
    // Releases the source iterator reference when the data set is closed.
    iterator = null;
  }

  public String[] getFieldNames() {
    return fieldNames;
  }
}

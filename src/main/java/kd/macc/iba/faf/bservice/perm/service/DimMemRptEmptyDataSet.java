/*
 * A report data set that defines the full column layout but yields no rows, so a report with
 * nothing to show still has its columns. Schema, user, user group and role each add a name column,
 * preceded by a number column when showNumber is true. The four dimension columns follow. That
 * gives 12 columns with numbers and 8 without.
 */
package kd.macc.iba.faf.bservice.perm.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.env.Environment;
import kd.macc.iba.faf.bservice.perm.PermRptFieldMultiLang;

public class DimMemRptEmptyDataSet extends AbstractDataSet {

  public DimMemRptEmptyDataSet(boolean showNumber) {
    super("DimMemRptEmptyDataSet", (Environment) (Object) Algo.create("faf.dataset.custom"));

    List<Field> list = new ArrayList<>();

    addFieldToList(list, PermRptFieldMultiLang.schema, showNumber);
    addFieldToList(list, PermRptFieldMultiLang.user, showNumber);
    addFieldToList(list, PermRptFieldMultiLang.usgrp, showNumber);
    addFieldToList(list, PermRptFieldMultiLang.role, showNumber);

    list.add(new Field(PermRptFieldMultiLang.dimension.getCode(), DataType.StringType, true));
    list.add(new Field(PermRptFieldMultiLang.datapermtype.getCode(), DataType.StringType, true));
    list.add(new Field(PermRptFieldMultiLang.permissiontype.getCode(), DataType.StringType, true));
    list.add(new Field(PermRptFieldMultiLang.datascopev.getCode(), DataType.StringType, true));
    rowMeta = new RowMeta(list.toArray(new Field[0]));
  }

  /**
   * Number column comes before its name column, matching the layout of DimMemRptFirstDataSet.
   */
  private void addFieldToList(List<Field> list, PermRptFieldMultiLang multiLang, boolean showNumber){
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
        // Never reports a row, so _next is not expected to be called.
        return false;
      }

      @Override
      public Row _next() {
        return null;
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

  }
}

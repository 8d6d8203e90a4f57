/*
 * Turns a page of a cached dataset into the structure the light analysis engine reads. The
 * constructor maps each lowercase column key from the metadata to a position once, and every
 * getData call reuses that map while copying the requested rows' raw value arrays.
 */
package kd.macc.iba.qing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;

/**
 * 将DataSet数据转换给轻分析引擎需要的数据格式。
 */
public class DataSetToQingData {

    private final Map<String, Integer> dataindex;
    private final CachedDataSet cacheDataSet;


    public DataSetToQingData(CachedDataSet cacheDataSet, QingMeta qingMeta) {
        this.cacheDataSet = cacheDataSet;
        this.dataindex = new LinkedHashMap<>(qingMeta.getColumns().size());
        // 重复的列标识只保留第一个，位置按去重后的顺序递增
        int pos = 0;
        // Keys are compared in lowercase, and the position counter advances only for a new key, so
        // columns A, b, a, C map to a=0, b=1, c=2.
        for (int i = 0; i < qingMeta.getColumns().size(); i++) {
            Field field = qingMeta.getColumns().get(i);
            if (!dataindex.containsKey(field.getKey().toLowerCase())) {
                dataindex.put(field.getKey().toLowerCase(),pos++);
            }
        }
    }


    public QingData getData(int start,int limit) {
        // 构建QingData结构
        QingData qingData = new QingData();
        List<Object[]> rows = buildRows(start,limit);
        qingData.setRows(rows);
        qingData.setDataindex(dataindex);
        return qingData;
    }

    private List<Object[]> buildRows(int startRow,int length) {
        // startRow is 1-based: getData(1, 50) reads indexes 0 to 49.
        List<Row> list = cacheDataSet.getList(startRow-1,length);
        List<Object[]> objects = new ArrayList<>(list.size());
        for (Row row : list) {
            // Every cached row must be an AbstractRow; its values array goes into the result as
            // returned.
            objects.add(((AbstractRow)row).values());
        }
        return objects;
    }
}

/*
 * Runs one index calculation on the Algo engine: a subclass supplies calculate, execute strips the
 * helper _link column, and for requests whose source is "qing" it swaps dimension ids for names.
 * It then caches the rows with a timeout in minutes and returns the row meta and cache id built by
 * buildResult.
 */
package kd.macc.iba.faf.fas.service;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.fas.index.IComparison;
import kd.macc.iba.faf.fas.index.func.FAFIdToNameMapFunction;
import kd.macc.iba.faf.fas.index.func.algo.FAFAdapterAlgoMapFunction;
import kd.macc.iba.faf.fas.index.model.FAFIndex;

/**
 * <h2>指标计算基类</h2>
 * <h4>子类需要有实现calculate方法，使用Algo计算接口</h4>
 */
public abstract class FAFAlgoBaseService extends FAFCalcBaseService {

    /**
     * Receives the FAFIndex itself from execute, so an FAFIndex is what arrives here as the
     * IComparison.
     */
    public abstract DataSet calculate(IComparison comparison) ;

    /**
     * <h2>执行计算的主方法</h2>
     *
     * @param fasIndex 指标计算所需参数的载体，包含了计算一个指标需要的所有参数
     * @param minutes  结果缓存超时时间，分钟
     */
    @Override
    protected Map<String, Object> execute(FAFIndex fasIndex, int minutes) {
        DataSet dataSet = null;
        try {
            dataSet = removeLinkRow(calculate(fasIndex));

            // A null calculation result gives a null map, and nothing is cached.
            if (dataSet == null) return null;

            if ("qing".equals(fasIndex.getRequestSource())) {
                // Names are looked up only for ids that occur in this result, before dataSet is
                // replaced by the mapped set.
                Map<String, Map<Object, String>> namesMap = loadDimensionNames(dataSet, fasIndex);

                dataSet = dataSet.map(new FAFAdapterAlgoMapFunction(
                        new FAFIdToNameMapFunction(dataSet.getRowMeta(), fasIndex.getOrgNumber(), namesMap)));
            }

            //缓存计算结果，并生成结果集缓存id
            CacheHint cacheHint = CacheHint.getDefault();
            cacheHint.setTimeout(minutes, TimeUnit.MINUTES);

            CachedDataSet cache = dataSet.cache(cacheHint);

            return buildResult(fasIndex, cache.getRowMeta(), cache.getCacheId());
        } catch (Exception ex) {
            // Any failure, including during caching, is rethrown through FAFUtils.bizExption, and
            // finally still closes whatever set dataSet last held, which is the mapped one on the
            // "qing" path.
            throw FAFUtils.bizExption(ex);
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * 在数据集中去除 _link字段，这个字段专为字段计算辅助使用。
     */
    protected DataSet removeLinkRow(DataSet result) {
        if (result != null && result.getRowMeta().getField(_link, false) != null) {
            return result.removeFields(_link);
        } else {
            return result;
        }
    }

    /**
     * 在数据集中增加 _link列。
     */
    protected DataSet addLinkRow(DataSet result) {
        String[] fieldNames = result.getRowMeta().getFieldNames();
        // Only a one-column set gets the constant _link column, placed first, so [amount] becomes
        // [_link, amount]; sets with any other number of columns pass through unchanged.
        if (fieldNames.length == 1) {
            return result.addFields(new String[]{"1"}, new String[]{_link}).select(new String[]{_link, fieldNames[0]});
        } else {
            return result;
        }
    }

}

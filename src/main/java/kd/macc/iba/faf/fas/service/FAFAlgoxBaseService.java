/*
 * Follows the same calculation flow as the Algo variant but on AlgoX: the subclass builds a
 * DataSetX, execute strips _link, maps ids to names for "qing" requests and attaches a cache
 * output. It then commits the JobSession, and only after that does it read the output's id into
 * the result. getSession creates the session once per instance, and both execute and commit(int)
 * reuse it.
 */
package kd.macc.iba.faf.fas.service;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.CacheHint;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.output.DataSetCacheOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.fas.index.IComparison;
import kd.macc.iba.faf.fas.index.func.FAFIdToNameMapFunction;
import kd.macc.iba.faf.fas.index.model.FAFIndex;

/**
 * <h2>指标计算基类</h2>
 * <h4>子类需要有实现calculate方法，使用AlgoX计算接口</h4>
 */
public abstract class FAFAlgoxBaseService extends FAFCalcBaseService {

    /**
     * Stays null until the first getSession call creates it.
     */
    private JobSession session;

    /**
     * <h2>此处计算慎用触发时间非常长的算子。</h2>
     */
    public abstract DataSetX calculate(IComparison comparison) ;

    public JobSession getSession() {
        if (this.session == null) {
            session = AlgoX.createSession("pa.fas.calculate.index",
                    ResManager.loadKDString("指标管理.计算任务", "FAFAlgoxBaseService_0", "macc-faf-business", new Object[0]));
        }
        return session;
    }

    /**
     * <h2>执行计算的主方法</h2>
     *
     * @param fasIndex 指标计算所需参数的载体，包含了计算一个指标需要的所有参数
     * @param minutes  结果缓存超时时间，分钟
     */
    @Override
    protected Map<String, Object> execute(FAFIndex fasIndex, int minutes) {
        try {
            DataSetX dataSetX = removeLinkRow(calculate(fasIndex));

            if (dataSetX == null) return null;

            if ("qing".equals(fasIndex.getRequestSource())) {
                // This loads the names of each referenced base data type without filtering by the
                // ids in the result, since no rows of the DataSetX are read before the commit.
                Map<String, Map<Object, String>> namesMap = loadDimensionNames(fasIndex);

                dataSetX = dataSetX.map(new FAFIdToNameMapFunction(dataSetX.getRowMeta(), fasIndex.getOrgNumber(), namesMap));
            }


            CacheHint cacheHint = CacheHint.getDefault();
            cacheHint.setTimeout(minutes, TimeUnit.MINUTES);

            //生成数据缓存
            DataSetCacheOutput dataSetCacheOutput = new DataSetCacheOutput(dataSetX.getRowMeta(), cacheHint);

            // This only registers the cache output; the session is then committed with a one-day
            // limit.
            dataSetX.output(dataSetCacheOutput);

            //设置计算超时
            getSession().commit(1, TimeUnit.DAYS);

            // The cache id is requested only after the one-day session commit has returned.
            return buildResult(fasIndex, dataSetX.getRowMeta(), dataSetCacheOutput.getId());
        } catch (RunningTimeoutException rex) {
            // A run that exceeds the session limit surfaces as a business error with code
            // pa.fas.algox.cal.timeout.
            throw new KDBizException(new ErrorCode("pa.fas.algox.cal.timeout",
                    String.format(ResManager.loadKDString("执行本次计算任务超时。", "FAFAlgoxBaseService_1", "macc-faf-business", new Object[0]))));
        } catch (Exception ex) {
            logger.info("calculate index erro", ex);
            // Other failures are logged and rethrown using the cause's message when there is a
            // cause, and the exception's own message otherwise.
            throw new KDBizException(new ErrorCode("pa.fas.algox.cal.algo", ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()));
        }
    }

    /**
     * 在数据集中去除 _link字段，这个字段专为字段计算辅助使用。
     */
    protected DataSetX removeLinkRow(DataSetX result) {
        if (result != null && result.getRowMeta().getField(_link, false) != null) {
            return result.removeFields(_link);
        } else {
            return result;
        }
    }

    /**
     * 在数据集中增加 _link列。
     */
    protected DataSetX addLinkRow(DataSetX result) {
        String[] fieldNames = result.getRowMeta().getFieldNames();
        if (fieldNames.length == 1) {
            // A one-column set gains an integer _link column with value 1, moved to the front, so
            // [amount] becomes [_link, amount].
            return result.addFields(new Field[]{new Field(_link, DataType.IntegerType)}, new Object[]{1}).select(_link, fieldNames[0]);
        } else {
            return result;
        }
    }

    /**
     * Commits the same shared session, but here the timeout is read in seconds rather than minutes
     * as in execute.
     */
    @Override
    public void commit(int timeout) {
        //设置计算超时
        getSession().commit(timeout, TimeUnit.SECONDS);
    }
}

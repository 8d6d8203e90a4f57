/*
 * Reads and writes the comma-delimited "marks" field of one iba_analysismodel record. exists
 * queries the field and add appends a missing mark inside a transaction. addIfAbsent runs an
 * upgrade function first and records the mark only when the function reports success. New models
 * start with defaultMarks and so already carry DIMHASHV1.
 */
package kd.macc.iba.faf.system;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 分析模型数据状态标记，主要涉及一些升级相关的处理
 */
public class ModelMarks {

    private final static Log logger = LogFactory.getLog(ModelMarks.class);

    private final Long modelId;

    public ModelMarks(Long modelId)
    {
        Assert.notNull(modelId, "analysis model id must not be null");
        this.modelId = modelId;
    }

    /**
     * 默认标记，即新建分析模型时对应的标记值
     */
    public static String defaultMarks()
    {
        // Produces ",A,"; each code is wrapped in commas by marksToString.
        return marksToString(Collections.singletonList(ModelMarkEnum.DIMHASHV1.getCode()));
    }

    /**
     * 标记是否存在
     */
    public boolean exists(ModelMarkEnum mark)
    {
        Assert.notNull(mark, "mark must not be null");
        QFilter idFilter = new QFilter("id", "=", modelId);
        DynamicObject analysisModel = QueryServiceHelper.queryOne("iba_analysismodel", "marks", idFilter.toArray());
        if (analysisModel == null)
        {
            // A missing model record counts as not having the mark.
            return false;
        }

        List<String> existMarks = parseMarks(analysisModel.getString("marks"));
        return existMarks.contains(mark.getCode());
    }

    /**
     * 添加标记
     */
    public void add(ModelMarkEnum mark){
        Assert.notNull(mark, "mark must not be null");
        try (TXHandle txHandle = TX.required("iba_analysismodel")){
            // Any failure, including a missing record, is logged, the transaction is marked for
            // rollback and the error is rethrown, so callers learn the mark was not saved.
            try {
                DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(modelId, "iba_analysismodel", "marks");
                List<String> existMarks = parseMarks(analysisModel.getString("marks"));
                // An existing mark is not added twice, and the record is saved only when the mark
                // is new.
                if (!existMarks.contains(mark.getCode())) {
                    existMarks.add(mark.getCode());
                    String newMarks = marksToString(existMarks);
                    analysisModel.set("marks", newMarks);
                    SaveServiceHelper.save(new DynamicObject[]{analysisModel});
                }
            } catch (Throwable ex) {
                logger.error("add mark error", ex);
                txHandle.markRollback();
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * 如果标记不存在，则执行升级逻辑，执行成功后添加标记
     */
    public void addIfAbsent(ModelMarkEnum mark, IModelMarkUpgrade upgradeFunction)
    {
        // Only the mark is asserted here; a null upgradeFunction fails when the mark is absent.
        Assert.notNull(mark, "upgrade function must not be null");
        // The upgrade runs only while the mark is absent, and the mark is written only if upgrade
        // returns true, so a failed upgrade is attempted again on the next call.
        if (exists(mark) || !upgradeFunction.upgrade(modelId)) {
            return;
        }
        add(mark);
    }

    private List<String> parseMarks(String marks)
    {
        if (StringUtils.isEmpty(marks))
        {
            return new ArrayList<>(0);
        }

        // Splitting ",A,B," yields a leading empty piece, which the blank filter drops, leaving
        // [A, B].
        return Arrays.stream(marks.split(",")).filter(t -> !StringUtils.isBlank(t))
                .collect(Collectors.toList());
    }

    private static String marksToString(List<String> marks)
    {
        if (CollectionUtils.isEmpty(marks))
        {
            return "";
        }

        // Wraps the joined codes in commas, so [A, B] becomes ",A,B," and each code is delimited
        // on both sides.
        return "," + String.join(",", marks) + ",";
    }


}

/*
 * Runs a sync scheme as a sequence of steps. Inputs are fetched lazily from the scheme on the
 * first hasNext. Each exec call takes the next input group, hands it to the subclass's exec and
 * advances the position. outToDetail stamps output rows with one creation time and writes them
 * through the scheme's detail insert builder.
 */
package kd.macc.iba.faf.datasync.exec.impl;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.macc.iba.faf.algox.XDbCustomizedOutput;
import kd.macc.iba.faf.datasync.exec.Exec;
import kd.macc.iba.faf.datasync.exec.data.DataSyncParams;
import kd.macc.iba.faf.datasync.exec.data.DataSyncSchema;

/**
 * 取数方案执行器：方案的输入分组，每组一步（一个作业），把源数据转换后写入分析模型明细表
 */
public abstract class SyncSchemaExec<T extends DataSyncSchema<?>> implements Exec<JobSession, DataSetX> {

    protected final T schema;

    protected final DataSyncParams params;

    /**
     * 方案的输入分组；未设置时在第一步前从方案取得
     */
    protected List<List<Input>> inputs;

    /**
     * Index of the next group. It only increases, so each group runs at most once per instance.
     */
    private int pos = 0;

    public SyncSchemaExec(T schema, DataSyncParams params) {
        this.schema = schema;
        this.params = params;
    }

    public T getSchema() {
        return schema;
    }

    @Override
    public boolean hasNext() {
        if (inputs == null) {
            inputs = schema.getInputs(params);
        }
        return pos < inputs.size();
    }

    /**
     * 执行下一组输入；该组没有输入时返回 null
     */
    @Override
    public DataSetX exec(JobSession session) {
        if (!hasNext()) {
            return null;
        }
        // pos advances even for an empty group, so that group yields null without blocking the
        // groups after it.
        List<Input> group = inputs.get(pos++);
        if (group.isEmpty()) {
            return null;
        }
        return exec(session, group.toArray(new Input[0]));
    }

    protected abstract DataSetX exec(JobSession session, Input[] inputs);

    /**
     * 补创建时间后写入明细表
     */
    protected void outToDetail(DataSetX dsxOut) {
        // One Date feeds both columns, so createtime and createstamp agree for every row written
        // in this step.
        Date date = new Date();
        DataSetX out = dsxOut.addFields(new Field[]{new Field("createtime", DataType.TimestampType),
                new Field("createstamp", DataType.LongType)}, new Object[]{date, date.getTime()});
        out.output(new XDbCustomizedOutput(schema.buildXSQLBuilderInsertDetail(out.getRowMeta())));
    }
}

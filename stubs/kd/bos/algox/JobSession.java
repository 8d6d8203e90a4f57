/*
 * Stand-in for the platform's job (kd.bos.algox.JobSession): a plan of data sets built from inputs,
 * run by commit in the calling thread. Each output gets the rows of its data set; a data set read by
 * several others is computed once per run.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowOps;

public class JobSession {

    private final String name;
    private final String description;
    private final List<DataSetX> sources = new ArrayList<>();
    private final List<Output> outputs = new ArrayList<>();
    private int run;
    private long deadline;

    JobSession(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** The rows of the inputs, one after the other, laid out as the first input; read when the job runs. */
    public DataSetX fromInput(Input... inputs) {
        Input[] copy = inputs.clone();
        RowMeta meta = RowOps.inputMeta(copy);
        return new DataSetX(this, meta, () -> RowOps.read(copy, meta));
    }

    void addOutput(DataSetX dataSet, Output output) {
        sources.add(dataSet);
        outputs.add(output);
    }

    int run() {
        return run;
    }

    void checkTime() {
        if (System.currentTimeMillis() > deadline) {
            throw new RunningTimeoutException("Job " + name + " ran past its time");
        }
    }

    /** Runs the plan: every output gets its rows. Throws RunningTimeoutException past the timeout. */
    public void commit(long timeout, TimeUnit unit) {
        run++;
        long now = System.currentTimeMillis();
        long millis = unit.toMillis(timeout);
        deadline = millis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + millis;
        for (int i = 0; i < outputs.size(); i++) {
            DataSetX dataSet = sources.get(i);
            Output output = outputs.get(i);
            List<Object[]> rows = dataSet.rows();
            checkTime();
            output.open();
            try {
                for (Object[] row : rows) {
                    output.write(row);
                }
            } finally {
                output.close();
            }
        }
    }

    /** Runs the plan as commit does (in the calling thread), then calls back; gives the job's id. */
    public String asyncCommit(long timeout, TimeUnit unit, AlgoXCallBack callBack) {
        String jobId = UUID.randomUUID().toString();
        try {
            commit(timeout, unit);
        } catch (Exception e) {
            callBack.onFailed(e);
            return jobId;
        }
        callBack.onFinished();
        return jobId;
    }
}

/*
 * Holds string keys used to look up data-limit parameters.
 */
package kd.macc.iba.faf.bservice.limit;

/**
 * 数据限制参数
 */
public class LimitParamConstant {

    public static final String GETVALUE_MODEL_SYSDAYA_COUNT = "getvmodel_limitsize";

    public static final String SYNC_DATA_INPUT_BATCH_SIZE = "syncdata_input_batchsize";
}

/*
 * Shared string constants for data sync: a log prefix, match model names, the separator for
 * base-data field names, and field names used in AlgoX datasets.
 */
package kd.macc.iba.faf.datasync;

public class DataSyncConstants {

    public static final String LOG_PREFIX = "faf-sync-data: ";

    public static final String MATCHMODEL_AUTOMATCH = "autoMatch";
    public static final String MATCHMODEL_MATCHIMPORT = "matchImport";

    /** 基础资料字段名分隔符 */
    public static final String SEPARATOR_BASEDATA_FIELD = "-";

    /**ALGOX字段*/
    public static final String ALGOX_FIELD_ENTRYENTIYID = "entryid";
    public static final String ALGOX_FIELD_DIM_PREFIX = "_entryid_dim";
}

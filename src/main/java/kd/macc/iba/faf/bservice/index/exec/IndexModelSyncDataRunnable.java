/*
 * Fills an index model's table for one request. The model's rows of the requested orgs and
 * periods (or date range) are deleted first. Then, for each schema and each index of the model
 * that has value links, the index is calculated with the schema's filters for the request, and
 * every result row becomes one table row per value link (dimensions, index, value type, value),
 * each with a new id: on the Algo service through IndexModelAlgoFlatMapFunction, on the AlgoX
 * service through IndexModelFlatMapFunction in a committed job. The callback hears onFinish with
 * the number of rows the requested orgs and periods now have, or onFail with the error.
 */
package kd.macc.iba.faf.bservice.index.exec;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.algox.FAFSQLBuilder;
import kd.macc.iba.faf.algox.XDbCustomizedGenerateIDOutput;
import kd.macc.iba.faf.bservice.index.IndexCalcParam;
import kd.macc.iba.faf.bservice.index.IndexModelSyncDataExecParams;
import kd.macc.iba.faf.bservice.index.IndexValueLink;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.iba.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.fas.service.FAFAlgoBaseService;
import kd.macc.iba.faf.fas.service.FAFAlgoxBaseService;
import kd.macc.iba.faf.fas.service.ICalculateService;
import kd.macc.iba.faf.fas.service.factory.FAFIndexServiceFactory;

/**
 * setSchemas and setParams must be called before run: run reads both without checking, and a
 * missing one ends as onFail.
 */
public class IndexModelSyncDataRunnable implements Runnable {

    private static final Log logger = LogFactory.getLog(IndexModelSyncDataRunnable.class);

    private final IndexModelBusinessDynamic indexModel;
    private final String requestId;
    private List<IndexModelSchemaBusinessDynamic> schemas;
    private IndexModelSyncDataExecParams params;
    /**
     * An empty anonymous body compiles only if no interface method is left abstract, so until
     * setCallBack replaces it, results go to those default methods.
     */
    private IIndexModelSyncDataCallBack callBack = new IIndexModelSyncDataCallBack() {
    };

    public IndexModelSyncDataRunnable(IndexModelBusinessDynamic indexModel, String requestId) {
        this.indexModel = indexModel;
        this.requestId = requestId;
    }

    public void setSchemas(List<IndexModelSchemaBusinessDynamic> schemas) {
        this.schemas = schemas;
    }

    public void setParams(IndexModelSyncDataExecParams params) {
        this.params = params;
    }

    public void setCallBack(IIndexModelSyncDataCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void run() {
        try {
            // Clearing the slice first lets a rerun over the same orgs and periods replace its
            // rows rather than add a second copy.
            deleteRequestedRows();
            List<Dimension> dimensions = indexModel.getDimensions();
            for (IndexModelSchemaBusinessDynamic schema : schemas) {
                // Built once per schema from the request, then shared by every index.
                IndexCalcParam calcParam = schema.buildIndexCalcParam(params);
                for (Object indexPk : indexModel.getIndexPkIds()) {
                    List<IndexValueLink> links = indexModel.getIndexValueLinkList(indexPk);
                    // An index without links would produce no rows, so its record is not even
                    // loaded.
                    if (!links.isEmpty()) {
                        syncIndex(indexPk, calcParam, dimensions, links);
                    }
                }
            }
            // Counts with the same org and period rule as the delete, so the figure is every row
            // now in the requested slice.
            int written = ORM.create().count(getClass().getName(), indexModel.getTableNumber(), requestedRows());
            logger.info("index model {} request {}: {} rows written", indexModel.getTableNumber(), requestId, written);
            callBack.onFinish(written);
        } catch (Exception ex) {
            logger.error("index model sync error, request " + requestId, ex);
            // Any exception, from the delete on, lands here; onFail gets null first and then the
            // exception's message, which can itself be null.
            callBack.onFail(null, ex.getMessage());
        }
    }

    private void syncIndex(Object indexPk, IndexCalcParam calcParam, List<Dimension> dimensions, List<IndexValueLink> links) {
        DynamicObject index = BusinessDataServiceHelper.loadSingle(indexPk, "iba_fasindex");
        // The links' value types go in as one comma-joined string, so types A and B give "A,B",
        // and one calculation feeds every link.
        FAFIndex fasIndex = FAFIndexDynamicObject.create(index).calculateMix(calcParam,
                links.stream().map(IndexValueLink::getValueType).collect(Collectors.joining(",")));
        ICalculateService service = FAFIndexServiceFactory.getCalculateService();
        // The configured service picks the engine; anything that is not an Algo service is cast to
        // the AlgoX one, so any other kind fails the cast and reaches onFail.
        if (service instanceof FAFAlgoBaseService) {
            DataSet result = ((FAFAlgoBaseService) service).calculate(fasIndex);
            if (result == null) {
                return;
            }
            String[] groupFields = dimensions.stream().map(Dimension::getNumber).toArray(String[]::new);
            // Grouping by the model's dimension numbers lets the reduce function see each
            // dimension combination's rows together and emit one table row per link.
            DataSet rows = result.groupBy(groupFields)
                    .reduceGroup(new IndexModelAlgoFlatMapFunction(result.getRowMeta(), dimensions, links));
            // The insert SQL is built from the reduced row layout, which is also the order the
            // values below are copied in.
            XDbCustomizedGenerateIDOutput output = new XDbCustomizedGenerateIDOutput(indexModel.buildInsertSQL(rows.getRowMeta()));
            output.open();
            try {
                for (Row row : rows) {
                    // Copies each row by position into an array as wide as the row meta.
                    Object[] values = new Object[rows.getRowMeta().getFieldCount()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = row.get(i);
                    }
                    output.write(values);
                }
            } finally {
                output.close();
            }
            return;
        }
        FAFAlgoxBaseService algoxService = (FAFAlgoxBaseService) service;
        DataSetX result = algoxService.calculate(fasIndex);
        if (result == null) {
            return;
        }
        // No grouping here: each result row becomes one output row per link.
        DataSetX rows = result.flatMap(new IndexModelFlatMapFunction(result.getRowMeta(), dimensions, links));
        rows.output(new XDbCustomizedGenerateIDOutput(indexModel.buildInsertSQL(rows.getRowMeta())));
        // flatMap and output only describe the job; rows are written when commit runs it.
        algoxService.commit(36000);
    }

    private QFilter[] requestedRows() {
        String period = indexModel.getPeriodField().getNumber();
        QFilter filter = new QFilter(indexModel.getOrgField().getNumber(), "in", params.getOrgList());
        // A date range is used only when both ends are set; otherwise the period id list filters,
        // the same choice the delete makes.
        if (params.getStartDate() != null && params.getEndDate() != null) {
            filter.and(period, ">=", params.getStartDate()).and(period, "<=", params.getEndDate());
        } else {
            filter.and(period, "in", params.getPeriodList());
        }
        return filter.toArray();
    }

    /** Deletes the model's rows of the requested orgs and periods, or of the date range. */
    private void deleteRequestedRows() {
        // The delete runs as SQL on the model's own database route, with t_ and f prefixed to the
        // table and field numbers.
        FAFSQLBuilder delete = new FAFSQLBuilder("t_" + indexModel.getTableNumber());
        // One placeholder per org, bound in list order.
        delete.where().in("f" + indexModel.getOrgField().getNumber(), params.getOrgList().size()).params(params.getOrgList());
        String period = "f" + indexModel.getPeriodField().getNumber();
        if (params.getStartDate() != null && params.getEndDate() != null) {
            // The start and then the end date are bound to the between-and placeholders as
            // timestamps.
            delete.betweenAnd(period, DataType.TimestampType).params(params.getStartDate()).params(params.getEndDate());
        } else {
            delete.in(period, params.getPeriodList().size()).params(params.getPeriodList());
        }
        DB.execute(DBRoute.of(indexModel.getDataBaseType().getDBRoute()), delete.toDeleteSQL(), delete.getParams());
    }
}

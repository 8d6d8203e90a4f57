/*
 * Turns an index definition into a data set. It may first rewrite the period filter from a
 * comparison link map. It then passes the parameters to a ChatBI or Qing modeler query service,
 * chosen by the index model's source data type. Callers set the offset and the link map through
 * the setters before calculating; by default the offset is 0 and the link map is empty, so no
 * rewrite happens. calcByAlgoX reuses calcByAlgo and only wraps its result for a job session.
 */
package kd.macc.iba.faf.bservice.index.service;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.bservice.getv.SourceDataTypeEnum;
import kd.macc.iba.faf.bservice.getv.chatbi.ChatBIServiceImpl;
import kd.macc.iba.faf.bservice.getv.qing.QingModelerServiceImpl;
import kd.macc.iba.faf.bservice.index.EIndex;
import kd.macc.iba.faf.bservice.index.IndexCalcParam;
import kd.macc.iba.faf.bservice.index.IndexSourceModel;
import kd.macc.iba.faf.designer.getv.GetValueModelBusinessDynamic;
import kd.macc.iba.faf.fas.enums.FAFComparisonMetaEnum;

public class EIndexCalcService {

    private final EIndex eIndex;
    private int offsetValue = 0;
    /**
     * Keyed by comparison code; for a code that is present, the keys of the inner map replace the
     * selected period values, and the inner map's values are not read here.
     */
    private Map<String, Map<Long, Long>> comparisonLinkMap;

    public EIndexCalcService(EIndex eIndex) {
        this.eIndex = eIndex;
        this.comparisonLinkMap = Collections.emptyMap();
    }

    public DataSet calcByAlgo(IndexCalcParam indexCalcParam, FAFComparisonMetaEnum cmeta) {

        Map<Long, Long> linkMap = comparisonLinkMap.get(cmeta.getCode());
        if (null != linkMap) {
            Long periodPk = (Long) eIndex.getPeriod().getID();
            Map<Long, Object[]> params = indexCalcParam.getParams();

            Set<Map.Entry<Long, Object[]>> entries = params.entrySet();
            // Replaces the value only when the period dimension is already in params, e.g.
            // selected periods [p1] with link map {p2→p1, p3→p2} become [p2, p3].
            for (Map.Entry<Long, Object[]> entry : entries) {
                if (Objects.equals(periodPk, entry.getKey())) {
                    params.put(periodPk, linkMap.keySet().toArray());
                }
            }
        }

        IndexSourceModel model = eIndex.getModel();

        // Only business-dynamic models are supported, and any other model type fails with
        // KDBizException; every source type except CHAT_BI goes to the Qing modeler service.
        if (model instanceof GetValueModelBusinessDynamic) {
            SourceDataTypeEnum typeEnum = ((GetValueModelBusinessDynamic) model).getSourceDataTypeEnum();
            if (typeEnum == SourceDataTypeEnum.CHAT_BI) {
                ChatBIServiceImpl chatBIService = new ChatBIServiceImpl((GetValueModelBusinessDynamic) model);
                Map<String, String> sourceIndex = eIndex.getSourceIndex(cmeta.getPrefix());
                return chatBIService.queryDataSet(indexCalcParam, sourceIndex, offsetValue);
            } else {
                QingModelerServiceImpl modelerService = new QingModelerServiceImpl((GetValueModelBusinessDynamic) model);
                Map<String, String> sourceIndex = eIndex.getSourceIndex(cmeta.getPrefix());
                return modelerService.queryDataSet(indexCalcParam, sourceIndex, offsetValue);
            }

        } else {
            throw new KDBizException("not support this type.");
        }
    }

    public DataSetX calcByAlgoX(JobSession session, IndexCalcParam indexCalcParam, FAFComparisonMetaEnum cmeta) {
        DataSet dataSet = calcByAlgo(indexCalcParam, cmeta);
        DataSetX dataSetX = session.fromInput(new DataSetInput(dataSet));
        return dataSetX;
    }

    public void setOffsetValue(int offsetValue) {
        this.offsetValue = offsetValue;
    }

    public void setComparisonLinkMap(Map<String, Map<Long, Long>> linkMap) {
        this.comparisonLinkMap = linkMap;
    }
}

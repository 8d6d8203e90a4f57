/*
 * The risk strategies by name: "AscribeAnalysis" (attribution of a risk event) and "IndexRisk" (the
 * risk home page of the calling user). An unknown name is refused.
 */
package kd.macc.iba.indexrisk;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class StrategyFactory {

    private static final Map<String, StrategyService> strategyMap = new HashMap<>();

    static {
        strategyMap.put("AscribeAnalysis", new AscribeAnalysisStrategy());
        strategyMap.put("IndexRisk", new IndexRiskStrategy());
    }

    private StrategyFactory() {
    }

    public static StrategyService getStrategy(String name) {
        StrategyService strategy = strategyMap.get(name);
        if (strategy == null) {
            throw new KDBizException("no risk strategy " + name);
        }
        return strategy;
    }
}

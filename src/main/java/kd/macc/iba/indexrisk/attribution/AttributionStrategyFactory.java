/*
 * Maps a risk item's value type code to the strategy that decides its attribution type. "00", "01"
 * and "02" use `SameAttributionStrategy`, "03" and "04" use `PriorAttributionStrategy`, and every
 * other code falls back to `PrealityAttributionStrategy`.
 */
package kd.macc.iba.indexrisk.attribution;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 归因策略工厂类
 */
public class AttributionStrategyFactory {
    
    /**
     * These instances are filled once in the static block and shared by all callers.
     */
    private static final Map<String, AttributionStrategy> strategyMap = new ConcurrentHashMap<>();
    
    static {
        strategyMap.put("00", new SameAttributionStrategy());
        strategyMap.put("01", new SameAttributionStrategy());
        strategyMap.put("02", new SameAttributionStrategy());
        
        strategyMap.put("03", new PriorAttributionStrategy());
        
        strategyMap.put("04", new PriorAttributionStrategy());
    }
    
    /**
     * 根据指标类型获取对应的归因策略
     *
     * @param valueType 指标类型
     * @return 归因策略
     */
    public static AttributionStrategy getStrategy(String valueType) {
        // The default argument is evaluated eagerly, so a new `PrealityAttributionStrategy` is
        // created on every call, even when the key is found.
        return strategyMap.getOrDefault(valueType, new PrealityAttributionStrategy());
    }
}

/*
 * A strategy of the risk features: runs one operation on the caller's parameters (a JSON text) and
 * extra input, and answers its result.
 */
package kd.macc.iba.indexrisk;

import java.util.Map;

public interface StrategyService {

    Object execute(String key, String params, Map<String, Object> otherInput);
}

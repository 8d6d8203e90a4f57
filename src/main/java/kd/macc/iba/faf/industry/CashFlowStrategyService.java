/*
 * Contract for cash flow strategies: builds report rows from a parameter map.
 */
package kd.macc.iba.faf.industry;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public interface CashFlowStrategyService {
    List<JSONObject> reportExecute(Map<String, Object> param);
}

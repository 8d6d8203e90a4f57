/*
 * Contract for balance-sheet strategies: builds report rows from a parameter map.
 */
package kd.macc.iba.faf.industry;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public interface BsStrategyService {

    List<JSONObject> reportExecute(Map<String, Object> param);

}

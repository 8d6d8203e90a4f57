/*
 * Fetches balances by calling the getBalance method of BalanceService in the "fi" cloud's "gl" app
 * through DispatchServiceHelper. It returns the service's JSON reply parsed into a list of maps.
 */
package kd.macc.iba.faf.datasync.util;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.macc.iba.faf.datasync.param.BalanceQueryParam;

public class GlServiceHelper {
    private static final Log logger = LogFactory.getLog(GlServiceHelper.class);

    /**
     * 凭证余额取数
     * @param param
     * @return
     */
    public static List<Map<String, Object>> getBalance(BalanceQueryParam param) {
        logger.info("MACC-BALANCE Invoke service");
        // The request argument is param.toString(), so the request content is whatever that method
        // produces.
        String result = (String) DispatchServiceHelper.invokeBizService("fi", "gl",
                "BalanceService", "getBalance", new Object[] {param.toString()});
        logger.info("MACC-BALANCE result: " + result);

        // 结果反序列化
        if (result == null) {
            // A null reply gives an empty immutable list, not null.
            return Collections.emptyList();
        }

        try {
            // The cast to List is unchecked, so the element types are whatever the JSON parser
            // produced. A parse failure is logged and rethrown as a KDException.
            return JSONUtils.cast(result, List.class);
        } catch (IOException e) {
            logger.info("[MACC-FAF] getBalance"+ ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDException(BosErrorCode.systemError, "result deSerialize error : " + e.getMessage());
        }
    }
}

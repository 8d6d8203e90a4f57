/*
 * Keeps the built-in formula functions in a static map from name to handler, filled once at class
 * load with power and offset. FormulaEngine matches offset calls against the same name constant,
 * and lookups are exact, case-sensitive string matches.
 */
package kd.macc.iba.faf.formula;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.macc.iba.faf.formula.exception.LogicErrorException;
import kd.macc.iba.faf.formula.function.FunctionHandler;
import kd.macc.iba.faf.formula.function.OffsetFunctionHandler;
import kd.macc.iba.faf.formula.function.PowerFunctionHandler;

/**
 * 内置函数注册表。
 *
 */
public class FunctionRegistry {
    private static final Map<String, FunctionHandler> HANDLERS = new ConcurrentHashMap<>();

    public static final String FUNCTION_POWER = "power";
    public static final String FUNCTION_OFFSET = "offset";

    static {
        // 注册内置函数
        HANDLERS.put(FUNCTION_POWER, new PowerFunctionHandler());
        HANDLERS.put(FUNCTION_OFFSET, new OffsetFunctionHandler());
    }

    /**
     * 获取函数处理器
     * @param functionName 函数名称
     * @return 函数处理器
     * @throws LogicErrorException 如果函数不存在
     */
    public static FunctionHandler getHandler(String functionName) {
        FunctionHandler handler = HANDLERS.get(functionName);
        if (handler == null) {
            // An unknown name fails with a LogicErrorException at position 0,0 because no source
            // position is known here; isSupportedFunction checks the same map without throwing.
            throw new LogicErrorException(0, 0,
                "Unsupported function: " + functionName);
        }
        return handler;
    }

    /**
     * 检查函数是否支持
     */
    public static boolean isSupportedFunction(String functionName) {
        return HANDLERS.containsKey(functionName);
    }
}

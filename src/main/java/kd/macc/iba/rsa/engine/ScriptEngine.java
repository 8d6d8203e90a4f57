/*
 * Evaluates formula scripts against a context map through one shared engine object that callers
 * obtain with getEngine. Each thread builds its own Interpreter on first use and keeps it in a
 * ThreadLocal, so interpreters are never shared across threads.
 */
package kd.macc.iba.rsa.engine;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.formula.platform.api.BaseFormulaFunctions;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.kscript.runtime.Interpreter;

public class ScriptEngine {

    private static ScriptEngine engine;

    /**
     * One Interpreter per thread, created lazily in getInterpreter and reused by every later
     * runScript on that thread.
     */
    private static ThreadLocal<Interpreter> interpreterThreadLocal =  new ThreadLocal();

    private ScriptEngine() {
    }

    public static ScriptEngine getEngine() {
        if(engine == null) {
            engine = new ScriptEngine();
        }
        return  engine;
    }

    private  Interpreter getInterpreter() {
        Interpreter interpreter = interpreterThreadLocal.get();
        if(interpreter == null) {
            interpreter = new Interpreter();
            // The default function providers are cleared first, so after setup
            // BaseFormulaFunctions is the only provider this code registers for scripts.
            interpreter.funcProviderList.clear();
            interpreter.addFunctionProvider(new BaseFormulaFunctions());
            interpreter.setForBot(true);
            interpreterThreadLocal.set(interpreter);
        }
        return  interpreter;
    }

    public  Object runScript(String script, Map ctx) {
        Interpreter interpreter = getInterpreter();
        try {
            return  FormulaEngine.runFormula(interpreter, script, ctx);

        } catch(RunFormulaException e) {
            // Formula failures reach callers as business exceptions that keep only the message
            // text.
            throw new KDBizException(e.getMessage());
        }
    }
}

/*
 * Stand-in for the platform's script interpreter (kd.bos.kscript.runtime.Interpreter): evaluates a
 * formula script on a context map of named values, with the grammar of the formula engine
 * stand-in (kd.bos.formula.platform.engine.FormulaEngine). It holds the function providers added to
 * it; a script may call a function only while a provider of the base functions is among them.
 */
package kd.bos.kscript.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.formula.platform.api.BaseFormulaFunctions;
import kd.bos.formula.platform.engine.FormulaEngine;

public class Interpreter {

    public List<Object> funcProviderList = new ArrayList<>();

    private boolean forBot;

    public Interpreter() {
        funcProviderList.add(new BaseFormulaFunctions());
    }

    public void addFunctionProvider(Object provider) {
        funcProviderList.add(provider);
    }

    public void setForBot(boolean forBot) {
        this.forBot = forBot;
    }

    public boolean isForBot() {
        return forBot;
    }

    /** The script's value on the context; a function call without the base functions fails. */
    public Object eval(String script, Map<String, ?> context) {
        boolean functions = funcProviderList.stream().anyMatch(p -> p instanceof BaseFormulaFunctions);
        if (!functions && script != null && script.matches("(?s).*[A-Za-z_][A-Za-z0-9_.]*\\s*\\(.*")) {
            throw new InterpreterException("no function provider for script: " + script, null);
        }
        return FormulaEngine.runFormula(script, context);
    }
}

/*
 * A business exception raised when a formula's codes cannot be turned into names; it carries only
 * its message.
 */
package kd.macc.iba.faf.fas.exception;

import kd.bos.exception.KDBizException;

/**
 * 公式翻译（编码转名称）失败
 */
public class FAFFormulaTranslationException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public FAFFormulaTranslationException(String message) {
        super(message);
    }
}

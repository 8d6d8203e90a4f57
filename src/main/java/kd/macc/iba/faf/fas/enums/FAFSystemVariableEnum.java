/*
 * Resolves the single system variable, the current organization, to a set holding the org id of
 * the current request.
 */
package kd.macc.iba.faf.fas.enums;

import java.util.Collections;
import java.util.Set;

import kd.bos.context.RequestContext;

/**
 * 维度匹配用的系统变量
 */
public enum FAFSystemVariableEnum {
    /**
     * 当前组织
     */
    CURRENT_ORG("currentorg");

    private final String code;

    FAFSystemVariableEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 取匹配变量的值；变量为一个数组时取第一个元素，不是系统变量时返回 null
     */
    public static Set<?> getValues(Object variable) {
        // An empty array is compared as itself and so yields null, like any unknown variable.
        Object code = variable instanceof Object[] && ((Object[]) variable).length > 0 ? ((Object[]) variable)[0] : variable;
        if (CURRENT_ORG.code.equals(code)) {
            return Collections.singleton(RequestContext.get().getOrgId());
        }
        return null;
    }
}

/*
 * Wraps the platform code-rule service: it produces a document number for an entity from its
 * configured code rule, falling back to a caller-supplied default, and lists all rules defined for
 * an entity.
 */
package kd.macc.iba.rsa.helper;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * @ClassName: CodeRuleHelper
 * @Description: 编码规则帮助类
 */
public class CodeRuleHelper {
    /**
     * Only static methods are offered, so instances are not created.
     */
    private CodeRuleHelper(){

    }

    /**
     * 生成编码, 无编码规则时返回默认值
     *
     * @param entityId
     * @param dataInfo
     * @param orgID
     * @param defaultVal
     * @return String
     */
    public static String generateNumber(String entityId, DynamicObject dataInfo,
                                        String orgID, String defaultVal) {
        // The rule is looked up for the given entity, data object and org. When the lookup finds
        // nothing, the method returns defaultVal unchanged, including when it is null.
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(entityId, dataInfo, orgID);
        String number;
        if (codeRuleInfo != null) {
            // The number is taken from the return value of the getNumber call.
            number = CodeRuleServiceHelper.getNumber(codeRuleInfo, dataInfo);
        } else {
            number = defaultVal;
        }
        return number;
    }

    /**
     * 获取编码规则
     * @param entityID
     * @return List<CodeRuleInfo>
     */
    public static List<CodeRuleInfo> getAllCodeRuleByEntity(String entityID) {
        // The service method used here is an instance method, so a helper object is created on
        // each call.
        CodeRuleServiceHelper codeRuleServiceHelper = new CodeRuleServiceHelper();
        return codeRuleServiceHelper.getAllCodeRuleByEntity(entityID);
    }
}

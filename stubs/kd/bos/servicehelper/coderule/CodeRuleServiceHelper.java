/*
 * Stand-in for the platform's numbering rules (kd.bos.servicehelper.coderule.CodeRuleServiceHelper).
 * An entity's rule is its bos_coderule record (entity, prefix, seqlength, lastseq): a number is the
 * prefix and the next sequence value, zero-padded to seqlength; the last value is saved back. An
 * entity without a rule gets no number.
 */
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {

    public static synchronized String[] getBatchNumber(String entityId, DynamicObject dataEntity, String orgId, int count) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", new QFilter("entity", "=", entityId).toArray());
        if (rule == null) {
            return new String[0];
        }
        String[] numbers = new String[count];
        long last = rule.getLong("lastseq");
        int length = Math.max(rule.getInt("seqlength"), 1);
        for (int i = 0; i < count; i++) {
            numbers[i] = (rule.getString("prefix") == null ? "" : rule.getString("prefix")) + String.format("%0" + length + "d", ++last);
        }
        rule.set("lastseq", last);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return numbers;
    }

    public static String getNumber(String entityId, DynamicObject dataEntity, String orgId) {
        String[] numbers = getBatchNumber(entityId, dataEntity, orgId, 1);
        return numbers.length == 0 ? null : numbers[0];
    }

    /** The entity's rule, or null when it has none. */
    public static CodeRuleInfo getCodeRule(String entityId, DynamicObject dataEntity, String orgId) {
        List<CodeRuleInfo> rules = new CodeRuleServiceHelper().getAllCodeRuleByEntity(entityId);
        return rules.isEmpty() ? null : rules.get(0);
    }

    /** The next number of the rule, also kept on the rule as its number. */
    public static String getNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataEntity) {
        String number = getNumber(codeRuleInfo.getBizObjectId(), dataEntity, null);
        codeRuleInfo.setNumber(number);
        return number;
    }

    /** The rules of the entity: one for its bos_coderule record, none without. */
    public List<CodeRuleInfo> getAllCodeRuleByEntity(String entityId) {
        List<CodeRuleInfo> rules = new ArrayList<>();
        if (BusinessDataServiceHelper.loadSingle("bos_coderule", new QFilter("entity", "=", entityId).toArray()) != null) {
            rules.add(new CodeRuleInfo(entityId));
        }
        return rules;
    }
}

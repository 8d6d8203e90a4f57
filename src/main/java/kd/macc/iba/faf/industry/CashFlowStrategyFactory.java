/*
 * Maps each report company type name to a cash flow strategy instance. The static block registers
 * all four supported types when the class loads, and getStrategy looks them up by name, returning
 * null for anything unregistered. The ConcurrentHashMap lets several threads read without extra
 * locking.
 */
package kd.macc.iba.faf.industry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.macc.iba.faf.enums.ReportComTypeEnum;
import kd.macc.iba.faf.industry.service.cashflow.CfComBanksPostStrategy;
import kd.macc.iba.faf.industry.service.cashflow.CfGeneralPostStrategy;
import kd.macc.iba.faf.industry.service.cashflow.CfInsurComPostStrategy;
import kd.macc.iba.faf.industry.service.cashflow.CfSecComPostStrategy;

public class CashFlowStrategyFactory {

    private static final Map<String, CashFlowStrategyService > strategies = new ConcurrentHashMap<>(8);
    static {
        register(ReportComTypeEnum.GENERAL_ENTERPRISES.getName());
        register(ReportComTypeEnum.SECURITIES_COMPANIES.getName());
        register(ReportComTypeEnum.COMMERCIAL_BANKS.getName());
        register(ReportComTypeEnum.INSURANCE_COMPANIES.getName());
    }
    /**
     * Unknown keys create nothing. putIfAbsent means a second call for the same name keeps the
     * strategy already stored rather than replacing it.
     */
    public static void register(String key){
        if(ReportComTypeEnum.GENERAL_ENTERPRISES.getName().equals(key)){
            strategies.putIfAbsent(key,new CfGeneralPostStrategy());
        }else if(ReportComTypeEnum.COMMERCIAL_BANKS.getName().equals(key)){
            strategies.putIfAbsent(key,new CfComBanksPostStrategy());
        }else if(ReportComTypeEnum.SECURITIES_COMPANIES.getName().equals(key)){
            strategies.putIfAbsent(key,new CfSecComPostStrategy());
        }else if(ReportComTypeEnum.INSURANCE_COMPANIES.getName().equals(key)){
            strategies.putIfAbsent(key,new CfInsurComPostStrategy());
        }
    }

    public static CashFlowStrategyService getStrategy(String name){
        return strategies.get(name);
    }
}

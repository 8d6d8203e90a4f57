/*
 * Maps each report company type name to a balance-sheet strategy instance. A static block
 * registers the four supported types when the class loads, and getStrategy then looks them up by
 * name. The map is a ConcurrentHashMap, so lookups from several threads need no extra locking; a
 * name that was never registered gives null.
 */
package kd.macc.iba.faf.industry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.macc.iba.faf.enums.ReportComTypeEnum;
import kd.macc.iba.faf.industry.service.balancesheet.BsComBanksPostStrategy;
import kd.macc.iba.faf.industry.service.balancesheet.BsGeneralPostStrategy;
import kd.macc.iba.faf.industry.service.balancesheet.BsInsurComPostStrategy;
import kd.macc.iba.faf.industry.service.balancesheet.BsSecComPostStrategy;

public class BsStrategyFactory {
    private static final Map<String, BsStrategyService> strategies = new ConcurrentHashMap<>(8);
    static {
        register(ReportComTypeEnum.GENERAL_ENTERPRISES.getName());
        register(ReportComTypeEnum.SECURITIES_COMPANIES.getName());
        register(ReportComTypeEnum.COMMERCIAL_BANKS.getName());
        register(ReportComTypeEnum.INSURANCE_COMPANIES.getName());
    }
    /**
     * Only the four known names create a strategy, and any other key is ignored. putIfAbsent keeps
     * the first instance, so registering a name twice leaves the existing strategy in place.
     */
    public static void register(String key){
        if(ReportComTypeEnum.GENERAL_ENTERPRISES.getName().equals(key)){
            strategies.putIfAbsent(key,new BsGeneralPostStrategy());
        }else if(ReportComTypeEnum.COMMERCIAL_BANKS.getName().equals(key)){
            strategies.putIfAbsent(key,new BsComBanksPostStrategy());
        }else if(ReportComTypeEnum.SECURITIES_COMPANIES.getName().equals(key)){
            strategies.putIfAbsent(key,new BsSecComPostStrategy());
        }else if(ReportComTypeEnum.INSURANCE_COMPANIES.getName().equals(key)){
            strategies.putIfAbsent(key,new BsInsurComPostStrategy());
        }
    }

    public static BsStrategyService getStrategy(String name){
        return strategies.get(name);
    }

}

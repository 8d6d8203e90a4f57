package kd.macc.iba.rsa.service;

/**
 * 风险服务构造工厂
 *
 */
public class RiskServiceFactory {

    private RiskServiceFactory() {
    }

    /**
     * 获取自动扫描服务
     */
    public static AutoScanService getAutoScanService() {
        return new AutoScanService();
    }

}

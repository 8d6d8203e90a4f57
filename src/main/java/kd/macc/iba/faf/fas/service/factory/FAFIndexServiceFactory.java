/*
 * Picks which index calculation service to use by reading the system parameter on every call, so
 * each call returns a new instance and a changed parameter applies from the next call.
 */
package kd.macc.iba.faf.fas.service.factory;

import kd.bos.exception.KDException;
import kd.macc.iba.faf.common.FAFSystemParamHelper;
import kd.macc.iba.faf.fas.service.ICalculateService;
import kd.macc.iba.faf.fas.service.impl.FAFIndexAlgoCalculateServiceImpl;
import kd.macc.iba.faf.fas.service.impl.FAFIndexAlgoxCalculateServiceImpl;

/**
 * @Description: 新老算子服务工厂
 */
public class FAFIndexServiceFactory {

    public static ICalculateService getCalculateService() throws KDException {
        if (FAFSystemParamHelper.useAlgoX()) {
            return new FAFIndexAlgoxCalculateServiceImpl();
        } else {
            return new FAFIndexAlgoCalculateServiceImpl();
        }
    }
}

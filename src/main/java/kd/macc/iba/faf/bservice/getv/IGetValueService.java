/*
 * Services that do not override syncdata reject it with a KDBizException.
 */
package kd.macc.iba.faf.bservice.getv;

import java.util.Set;

import kd.bos.exception.KDBizException;

public interface IGetValueService {
    default void syncdata(Set<Long> periodIds){
        throw new KDBizException("this model not support syncdata.");
    }
}

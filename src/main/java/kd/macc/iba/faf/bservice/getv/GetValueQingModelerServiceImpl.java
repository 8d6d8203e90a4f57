/*
 * Get-value service for the Qing modeler source; it adds nothing, so syncdata keeps the interface
 * default, which throws.
 */
package kd.macc.iba.faf.bservice.getv;

import kd.macc.iba.faf.designer.getv.GetValueModelBusinessDynamic;

public class GetValueQingModelerServiceImpl extends GetValueService {
    public GetValueQingModelerServiceImpl(GetValueModelBusinessDynamic dynamic) {
        super(dynamic);
    }
}

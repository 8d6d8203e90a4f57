/*
 * Base for the get-value services: it keeps the model they act on and gives it back to subclasses
 * through getDynamic.
 */
package kd.macc.iba.faf.bservice.getv;

import kd.macc.iba.faf.designer.getv.GetValueModelBusinessDynamic;

public abstract class GetValueService implements IGetValueService {
    private final GetValueModelBusinessDynamic dynamic;
    public GetValueService(GetValueModelBusinessDynamic dynamic){
        this.dynamic = dynamic;
    }
    public GetValueModelBusinessDynamic getDynamic() {
        return dynamic;
    }
}

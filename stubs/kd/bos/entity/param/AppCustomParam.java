/*
 * Stand-in for the platform's app parameter request (kd.bos.entity.param.AppCustomParam): an app and
 * the keys of its custom parameters to read.
 */
package kd.bos.entity.param;

import java.io.Serializable;
import java.util.Set;

public class AppCustomParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object appId;
    private final Set<String> keys;

    public AppCustomParam(Object appId, Set<String> keys) {
        this.appId = appId;
        this.keys = keys;
    }

    public Object getAppId() {
        return appId;
    }

    public Set<String> getKeys() {
        return keys;
    }
}

/*
 * Stand-in for the platform's multi-language enum text under its service package
 * (kd.bos.service.MultiLangEnumBridge): a default text with its resource id; loadKDString gives the
 * text through ResManager.
 */
package kd.bos.service;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}

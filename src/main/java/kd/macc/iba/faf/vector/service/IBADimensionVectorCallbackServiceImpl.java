/*
 * The service (macc/iba IBADimensionVectorCallbackService) that the vector repository service
 * calls back for a dimension repository, as AgentDimensionVectorProcessor.createSchema names it:
 * the state of synced members and the texts of members.
 */
package kd.macc.iba.faf.vector.service;

import kd.macc.iba.faf.vector.processor.AgentDimensionVectorProcessor;

public class IBADimensionVectorCallbackServiceImpl {

    public void dataState(String data) {
        new AgentDimensionVectorProcessor().dataStateCallback(data);
    }

    public String searchCallbackData(String data) {
        return new AgentDimensionVectorProcessor().searchCallback(data);
    }
}

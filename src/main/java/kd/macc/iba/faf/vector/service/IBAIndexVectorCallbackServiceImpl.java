/*
 * The service (macc/iba IBAIndexVectorCallbackService) that the vector repository service calls
 * back for the index repository, as AgentIndexVectorProcessor.createSchema names it: the state of
 * synced rows and the data of search hits.
 */
package kd.macc.iba.faf.vector.service;

import kd.macc.iba.faf.vector.processor.AgentIndexVectorProcessor;

public class IBAIndexVectorCallbackServiceImpl {

    public void indexDataState(String data) {
        new AgentIndexVectorProcessor().dataStateCallback(data);
    }

    public String searchIndexCallbackData(String data) {
        return new AgentIndexVectorProcessor().searchCallback(data);
    }
}

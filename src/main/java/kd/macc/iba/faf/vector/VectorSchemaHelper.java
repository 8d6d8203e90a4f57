/*
 * Talks to the vector repository service of app ai. So far only the search that the chat's
 * IndexTaskWorkflowHelper.gaiSchemaSearch asks; the repository's schema and rows come with area 7.
 */
package kd.macc.iba.faf.vector;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

public class VectorSchemaHelper {

    /**
     * Searches the repository named by repoSchemaNumber for the query, keeping hits at or above
     * similarity, at most topK. Answers the hits as a JSON array of {target, score, data}, where
     * target names the field of data that matched.
     */
    public static String repoSchemaNumber(Map<String, Object> searchParam) {
        return (String) DispatchServiceHelper.invokeBizService("ai", "gai", "VectorRepoService", "search", searchParam);
    }
}

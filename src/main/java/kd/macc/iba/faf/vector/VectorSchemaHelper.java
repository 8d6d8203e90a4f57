/*
 * Talks to the vector repository service of app ai (VectorRepoService): creates a repository's
 * schema, adds and deletes its rows, and searches it. The processors of faf.vector.processor
 * create and fill the repositories; the chat's IndexTaskWorkflowHelper.gaiSchemaSearch searches
 * them.
 */
package kd.macc.iba.faf.vector;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

public class VectorSchemaHelper {

    private static Object invoke(String method, Object... params) {
        return DispatchServiceHelper.invokeBizService("ai", "gai", "VectorRepoService", method, params);
    }

    /**
     * Creates a repository from its description (repoId, repoName, repoNumber, repoType, external,
     * fields, vectorModel, mserviceCallBack) and answers its schema number, null when the service
     * made none.
     */
    public static String createSchemaVector(Map<String, Object> param) {
        return (String) invoke("createSchema", param);
    }

    /** Adds the rows to the repository; each row holds the values of fieldKeys in that order. */
    public static boolean batchAddKnowledge(String schemaNumber, List<String> fieldKeys, List<Object[]> rows) {
        return Boolean.TRUE.equals(invoke("addKnowledge", schemaNumber, fieldKeys, rows));
    }

    /** Deletes the rows of these ids from the repository. */
    public static boolean batchDelKnowledge(String schemaNumber, List<Object> dataIds) {
        return Boolean.TRUE.equals(invoke("deleteKnowledge", schemaNumber, dataIds));
    }

    /**
     * Searches the repository named by repoSchemaNumber for the query, keeping hits at or above
     * similarity, at most topK. Answers the hits as a JSON array of {target, score, data}, where
     * target names the field of data that matched.
     */
    public static String repoSchemaNumber(Map<String, Object> searchParam) {
        return (String) invoke("search", searchParam);
    }
}

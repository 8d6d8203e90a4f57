/*
 * Carries the outcome of creating a vector schema: the repository id and the schema number. Both
 * stay at their defaults, 0 and null, when createSchema gets no schema number back or fails.
 */
package kd.macc.iba.faf.vector.dto;

public class CreateSchemaResult {
    /**
     * vector id
     */
    private long repoId;
    /**
     * Vector Schema Number
     */
    private String schemaNumber;

    public CreateSchemaResult() {
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }
}

/*
 * Stand-in for the platform's job engine entry (kd.bos.algox.AlgoX).
 */
package kd.bos.algox;

public final class AlgoX {

    private AlgoX() {
    }

    /** A new job: build its plan from fromInput, add outputs, then commit. */
    public static JobSession createSession(String name, String description) {
        return new JobSession(name, description);
    }
}

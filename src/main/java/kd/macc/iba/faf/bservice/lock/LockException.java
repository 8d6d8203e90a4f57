/*
 * Thrown when a model lock cannot be taken; the message tells the user who holds it.
 */
package kd.macc.iba.faf.bservice.lock;

public class LockException extends Exception {

    private static final long serialVersionUID = 6904838004812398541L;

    public LockException(String message) {
        super(message);
    }
}

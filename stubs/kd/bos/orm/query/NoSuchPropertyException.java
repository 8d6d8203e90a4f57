/*
 * Stand-in for the platform's error for a property the entity does not have
 * (kd.bos.orm.query.NoSuchPropertyException).
 */
package kd.bos.orm.query;

public class NoSuchPropertyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NoSuchPropertyException(String message) {
        super(message);
    }
}

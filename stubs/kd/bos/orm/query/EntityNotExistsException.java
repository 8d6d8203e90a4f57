/*
 * Stand-in for the platform's error for an entity that has no metadata
 * (kd.bos.orm.query.EntityNotExistsException).
 */
package kd.bos.orm.query;

import kd.bos.exception.KDException;

public class EntityNotExistsException extends KDException {

    private static final long serialVersionUID = 1L;

    public EntityNotExistsException(String message) {
        super(message);
    }
}

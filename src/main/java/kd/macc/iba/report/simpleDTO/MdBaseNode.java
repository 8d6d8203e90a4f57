/*
 * Base for node kinds, each naming itself by a type string.
 */
package kd.macc.iba.report.simpleDTO;

public abstract class MdBaseNode {
    public abstract String getType();
}

/*
 * Stand-in for the platform's simple (scalar) property interface (kd.bos.dataentity.metadata.ISimpleProperty).
 */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}

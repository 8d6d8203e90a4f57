/*
 * Generic contract that turns one request object into one untyped result.
 */
package kd.macc.iba.faf.management.exec.processor;

public interface Processor<P> {
    Object process(P requestData);
}

/*
 * Contract for turning a report object into finished document bytes.
 */
package kd.macc.iba.report;

public interface DocumentGenerator<T> {
    byte[] generateDocument(T dto) throws Exception;
}

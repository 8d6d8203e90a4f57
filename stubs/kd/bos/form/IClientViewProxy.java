/*
 * Stand-in for the platform's client proxy of a form (kd.bos.form.IClientViewProxy): calls queued
 * for a control on the client.
 */
package kd.bos.form;

public interface IClientViewProxy {

    void preInvokeControlMethod(String key, String methodName, Object... args);
}

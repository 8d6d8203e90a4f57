package kd.macc.iba.faf.datasync.exec;

/**
 * 执行器：每步以输入 I 执行，得到 O；分步的执行器用 hasNext 说明是否还有下一步
 */
public interface Exec<I, O> {

    /**
     * 是否还有下一步；只执行一次的执行器没有下一步
     */
    default boolean hasNext() {
        return false;
    }

    O exec(I input);
}

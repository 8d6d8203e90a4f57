package kd.macc.iba.faf.system;

/**
 * 模型自定义标记升级Service
 *
 */
public interface IModelMarkUpgrade {

    /**
     * 执行模型自定义标记升级
     */
    public boolean upgrade(Long modelId);

}

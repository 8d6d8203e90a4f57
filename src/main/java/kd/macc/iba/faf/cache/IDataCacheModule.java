/*
 * Holds the module name constant for this application's cache region.
 */
package kd.macc.iba.faf.cache;

/**
 * 缓存模块（缓存区域）
 */
public interface IDataCacheModule {

    String FAF = "macc-faf";
}

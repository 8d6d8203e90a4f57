/*
 * Base of the grouped reduce functions; getId returns a new global long id from DB.genGlobalLongId
 * on each call.
 */
package kd.macc.iba.faf.datasync.func;

import kd.bos.algox.ReduceGroupFunction;
import kd.bos.db.DB;

/**
 * 取数分组函数：为输出行生成 id
 */
public abstract class FAFAbstractReduceFunction extends ReduceGroupFunction {

    private static final long serialVersionUID = -8150593806040924101L;

    protected Long getId() {
        return DB.genGlobalLongId();
    }
}

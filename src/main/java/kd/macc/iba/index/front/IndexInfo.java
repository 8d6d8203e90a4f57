/*
 * Serializable value type with no fields beyond its serialVersionUID.
 */
package kd.macc.iba.index.front;

import java.io.Serializable;

/**
 * AI会话生成指标后所属的一个维度值（InitResult 的维度值列表的元素）
 */
public class IndexInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}

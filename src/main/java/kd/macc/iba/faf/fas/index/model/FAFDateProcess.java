/*
 * A serializable flag saying whether the period needs processing; it defaults to true until
 * setNeedProcess changes it.
 */
package kd.macc.iba.faf.fas.index.model;

import java.io.Serializable;

public class FAFDateProcess implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 是否需要处理期间
	 */
	private boolean needProcess = true;

	public void setNeedProcess(boolean needProcess) {
		this.needProcess = needProcess;
	}

	/**
	 * 是否需要处理期间
	 * 
	 * @return 是否需要处理期间
	 */
	public boolean needProcess() {
		return this.needProcess;
	}

}

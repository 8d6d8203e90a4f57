/*
 * Defines how one kind of data travels through an export/import text. exportToString writes getKey
 * followed by the Base64 serialization of loadData, or only the key when loadData returns null.
 * importString reverses this: it requires the same key prefix, cuts it off and passes the
 * remainder to parseImport, which each implementer supplies. Parsing errors all reach the caller
 * as KDBizException.
 */
package kd.macc.iba.faf.export;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 数据导入导出接口
 */
public interface IDataExImport {
	static Log logger = LogFactory.getLog(IDataExImport.class);

	/**
	 * 导入导出关键字 用以判断是否符合规则
	 * 
	 * @return
	 */
	public String getKey();

	/**
	 * 配置的提示语
	 * 
	 * @return
	 */
	default String getTip() {
		return getKey();
	}

	/**
	 * 需要导出的数据
	 * 
	 * @return
	 */
	public Object loadData();

	/**
	 * 把数据序列化
	 * 
	 * @return
	 */
	default String exportToString() {
		Object obj = loadData();
		if (obj != null) {
			return getKey() + SerializationUtils.serializeToBase64(obj);
		} else {
			return getKey();
		}
	}

	/**
	 * 导入
	 * 
	 * @param _dynbase64
	 */
	default void importString(String _dynbase64) {
		// A missing prefix means the text was written for another handler or was altered; for
		// example, the key "measure:" rejects "dimension:..." without parsing it.
		if (_dynbase64.startsWith(getKey())) {
			// Business exceptions pass through unchanged and other platform exceptions keep their
			// message. Anything else is logged with getTip and replaced by a generic message.
			try {
				parseImport(_dynbase64.substring(getKey().length()));
			} catch (KDBizException ex) {
				throw ex;
			} catch (KDException ex) {
				throw new KDBizException(ex.getMessage());
			} catch (Exception ex) {
				logger.info("解析导入文件发生错误:" + getTip(), ex);
				throw new KDBizException(ResManager.loadKDString("无法解析导入的文件，请检查文件内容是否被修改过。", "IDataExImport_0", "macc-faf-business"));
			}
		} else {
			throw new KDBizException(ResManager.loadKDString("无法解析导入的文件，请检查文件内容是否被修改过。", "IDataExImport_0", "macc-faf-business"));
		}
	}

	/**
	 * 导入具体逻辑
	 * 
	 * @param dynbase64
	 */
	void parseImport(String dynbase64);

	/**
	 * 反序列化
	 * 
	 * @param dynbase64
	 * @return
	 */
	default <T> T deSerialize(String dynbase64) {
		// Unchecked cast: the caller's expected type decides T, so a wrong type fails only where
		// the result is assigned or used.
		return (T) SerializationUtils.deSerializeFromBase64(dynbase64);
	}

	/**
	 * 保存后的动作
	 */
	default void afterExcueteSave(boolean success, DynamicObject dynamicObject) {
	}

}

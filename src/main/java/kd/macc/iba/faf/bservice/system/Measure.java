/*
 * Wraps a loaded iba_measure record: its value column type is always BigDecimal, equality goes by
 * primary key, and isCalc reads the stored measure type code.
 */
package kd.macc.iba.faf.bservice.system;

import java.util.Objects;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;

public class Measure extends BusinessDynamic {

	private static final long serialVersionUID = -1826561803673506826L;

	public static final String entityName = "iba_measure";

	/**
	 * Fixed for every measure, unlike Dimension, which derives its type from the record.
	 */
	private final DataType dataType = DataType.BigDecimalType;

	private Measure(DynamicObject dynamic) {
		super(dynamic);
	}

	public static Measure create(Object object) {
		DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(object, entityName);
		return new Measure(dynamic);
	}

	public DataType getDataType() {
		return dataType;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		BusinessDynamic dataSync = (BusinessDynamic) o;
		return Objects.equals(getPkValue(), dataSync.getPkValue());
	}
	
	/***
	 * 是否计算指标
	 * @return
	 */
	public boolean isCalc() {
		// True only when "measuretype" is exactly "2"; a null or any other code gives false.
		return Objects.equals("2", getDynamic().getString("measuretype"));
	}
}

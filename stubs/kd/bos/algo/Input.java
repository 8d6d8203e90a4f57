/*
 * Stand-in for the platform's data source of a data set (kd.bos.algo.Input). The engines read the
 * inputs that are CustomizedInput, as every input here is.
 */
package kd.bos.algo;

import java.io.Serializable;

public interface Input extends Serializable {
}

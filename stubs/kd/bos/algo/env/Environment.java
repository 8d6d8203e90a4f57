/*
 * Stand-in for the platform's data set environment (kd.bos.algo.env.Environment): what a data set
 * runs in. Every Algo instance is one.
 */
package kd.bos.algo.env;

public interface Environment {
}

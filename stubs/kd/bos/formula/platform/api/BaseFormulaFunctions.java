/*
 * Stand-in for the platform's base formula functions (kd.bos.formula.platform.api.BaseFormulaFunctions):
 * the provider of the functions the formula engine stand-in knows (power(base, exponent)).
 */
package kd.bos.formula.platform.api;

public class BaseFormulaFunctions {
}

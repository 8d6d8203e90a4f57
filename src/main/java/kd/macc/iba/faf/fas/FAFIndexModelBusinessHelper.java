package kd.macc.iba.faf.fas;

/**
 * Declares a class with no fields or methods, so it carries no behavior.
 */
public class FAFIndexModelBusinessHelper {
}

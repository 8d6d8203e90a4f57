/*
 * Stand-in for the platform's developer portal helper (kd.bos.devportal.util.DevportalUtilProxy);
 * the project only makes one and calls nothing on it.
 */
package kd.bos.devportal.util;

public class DevportalUtilProxy {
}

/*
 * Stand-in for the platform's early-warning run end states (kd.bos.entity.earlywarn.log.WarnScheduleStatus).
 */
package kd.bos.entity.earlywarn.log;

public enum WarnScheduleStatus {
    Running, Success, Failure
}

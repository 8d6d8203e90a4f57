/*
 * Stand-in for the platform's early-warning run types (kd.bos.entity.earlywarn.log.WarnScheduleOperationType).
 */
package kd.bos.entity.earlywarn.log;

public enum WarnScheduleOperationType {
    Manual, Schedule
}

/*
 * Stand-in for the platform's early-warning schedule metadata (kd.bos.metadata.earlywarn.warnschedule.WarnScheduleMetadata):
 * the schedule read from its bos_warnschedule record.
 */
package kd.bos.metadata.earlywarn.warnschedule;

public class WarnScheduleMetadata {

    private final WarnSchedule warnSchedule;

    public WarnScheduleMetadata(WarnSchedule warnSchedule) {
        this.warnSchedule = warnSchedule;
    }

    public WarnSchedule getWarnSchedule() {
        return warnSchedule;
    }

    /** A schedule: its id, name and the id of the early-warning object it runs. */
    public static class WarnSchedule {
        private final String id;
        private final String name;
        private final String earlyWarnId;

        public WarnSchedule(String id, String name, String earlyWarnId) {
            this.id = id;
            this.name = name;
            this.earlyWarnId = earlyWarnId;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getEarlyWarnId() {
            return earlyWarnId;
        }
    }
}

/*
 * Stand-in for the platform's report column base (kd.bos.entity.report.AbstractReportColumn): the
 * common type of the columns a report shows.
 */
package kd.bos.entity.report;

import java.io.Serializable;

public abstract class AbstractReportColumn implements Serializable {

    private static final long serialVersionUID = 1L;
}

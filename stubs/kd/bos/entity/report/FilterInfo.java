/*
 * Stand-in for the platform's report filter (kd.bos.entity.report.FilterInfo): the filter values a
 * report's filter panel hands to its query. The project only carries it along.
 */
package kd.bos.entity.report;

import java.io.Serializable;

public class FilterInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}

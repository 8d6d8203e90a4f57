/*
 * Names the index clarification treats apart from single indexes: the overall performance and the
 * groups (capacity groups and tags) a user may ask for as a whole.
 */
package kd.macc.iba.diagnosis.constant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.macc.iba.diagnosis.enums.IndexEnum;
import kd.macc.iba.diagnosis.enums.TagVectorEnum;

public class IndexConstant {

    /** The capacity groups but the overall performance, then the tags, by name. */
    public static final List<String> DIMENSION_LIST;

    static {
        List<String> names = new ArrayList<>(8);
        for (IndexEnum indexEnum : IndexEnum.DIMENSION_ENUMS) {
            if (indexEnum != IndexEnum.OVERALL) {
                names.add(indexEnum.getName());
            }
        }
        for (TagVectorEnum tag : TagVectorEnum.TAG_ENUMS) {
            names.add(tag.getName());
        }
        DIMENSION_LIST = Collections.unmodifiableList(names);
    }

    public static String getOVERALL() {
        return IndexEnum.OVERALL.getName();
    }
}

/*
 * The index tags (iba_agentindex.tag holds their ids): a user may ask for all indexes of a tag,
 * such as the one profit and five rates. The index vector repository holds a row for each tag,
 * under the tag's id.
 */
package kd.macc.iba.diagnosis.enums;

import java.util.Arrays;
import java.util.List;

public enum TagVectorEnum {

    ONE_PROFIT_AND_FIVE_RATES(10001L, "一利五率");

    public static final List<TagVectorEnum> TAG_ENUMS = Arrays.asList(values());

    private final long id;
    private final String name;

    TagVectorEnum(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The tag with this id, null when there is none. */
    public static TagVectorEnum getById(long id) {
        for (TagVectorEnum value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /** The name of the tag with this id, "" when there is none. */
    public static String getName(Long id) {
        TagVectorEnum tag = id == null ? null : getById(id);
        return tag == null ? "" : tag.name;
    }
}

/*
 * The steps of the thinking chain shown while a question is answered; the code is the chain's
 * category in the message.
 */
package kd.macc.iba.diagnosis.enums;

public enum ThinkCategoryType {

    INTENT("intent"),
    INDEX("index"),
    STATISTIC_DIMENSION("statistic_dimension"),
    QUERY_CONDITION("query_condition"),
    FETCH_DATA("fetch_data"),
    THINKING("thinking");

    private final String code;

    ThinkCategoryType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

/*
 * Holds an optional start and end date and converts them to local dates in the server's default
 * time zone; it also parses text into dates for building such ranges.
 */
package kd.macc.iba.faf.fas.dto;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 日期区间，两端都可为空（不限）
 */
public class FAFDateRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Date startDate;
    private final Date endDate;

    public FAFDateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public LocalDate getStartLocalDate() {
        return toLocalDate(startDate);
    }

    public LocalDate getEndLocalDate() {
        return toLocalDate(endDate);
    }

    /**
     * A null side stays null, so an open end of the range remains open.
     */
    private static LocalDate toLocalDate(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * 文本转日期：yyyy-MM-dd，可带 HH:mm:ss
     */
    public static Date toDate(String text) {
        String value = text == null ? "" : text.trim();
        // Text longer than ten characters is read as a date with time, and anything else as a
        // plain date. Non-lenient parsing rejects values such as 2024-02-30. Null text is parsed
        // as empty, fails, and is reported with the original text.
        String pattern = value.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            return format.parse(value);
        } catch (ParseException ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("日期格式错误：%s。",
                    "FAFDateRange_0", "macc-faf-business", new Object[0]), text));
        }
    }
}

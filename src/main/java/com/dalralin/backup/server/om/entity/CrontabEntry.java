/*
 * Parses a seven-field schedule into one sorted set of allowed integers per field and finds the
 * next matching second after a given time. Only the expression string is persisted. The split
 * fields and value sets are transient, and field() rebuilds them by calling prepare() whenever
 * they are absent, for example after loading or deserialization. getNextValidTimeAfter walks
 * forward day by day for at most 1830 days. It checks the date fields first, then tries hours,
 * minutes and seconds in ascending order.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.Embeddable;

/**
 * A Quartz-like schedule of 7 space-separated fields: seconds, minutes, hours, day of month (1-31, or
 * {@link #LAST_DAY_VALUE} for the last day), month (1-12), day of week (1-7, Sunday = 1) and year.
 * A field is {@code *} (any), {@code ?} (no restriction, for day of month / day of week), a value, a
 * range {@code a-b}, a step {@code a/n} or {@code *}{@code /n}, or a comma list of those.
 */
@Embeddable
public class CrontabEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    /** day-of-month value meaning the last day of the month */
    public static final Integer LAST_DAY_VALUE = 32;

    /**
     * Per-field bounds indexed by the constants below; a `*` expands to the whole span, and a
     * day-of-month maximum of 32 lets LAST_DAY_VALUE pass the range check.
     */
    private static final int[] MIN = { 0, 0, 0, 1, 1, 1, 1970 };
    private static final int[] MAX = { 59, 59, 23, 32, 12, 7, 2199 };
    private static final int SECOND = 0, MINUTE = 1, HOUR = 2, DAY_OF_MONTH = 3, MONTH = 4, DAY_OF_WEEK = 5,
            YEAR = 6;

    /**
     * The only persisted state; fields and values are derived from it.
     */
    private String cronExpression;

    /** the expression's fields, split */
    private transient String[] fields;
    /** the values of each field; null for "?" */
    private transient TreeSet<Integer>[] values;

    protected CrontabEntry() {
    }

    /** @throws ParseException if the expression is not valid */
    public CrontabEntry(String cronExpression) throws ParseException {
        this.cronExpression = cronExpression;
        // Parsing at construction makes an invalid expression fail immediately instead of on first
        // use.
        prepare();
    }

    public String getCronExpression() {
        return cronExpression;
    }

    /** Parses the expression (the getters below need it). */
    @SuppressWarnings("unchecked")
    public void prepare() throws ParseException {
        if (cronExpression == null) {
            throw new ParseException("no expression", 0);
        }
        // Trimming and splitting on whitespace runs means extra spaces between fields are
        // tolerated.
        String[] f = cronExpression.trim().split("\\s+");
        if (f.length != 7) {
            throw new ParseException("expected 7 fields: " + cronExpression, 0);
        }
        TreeSet<Integer>[] v = new TreeSet[7];
        for (int i = 0; i < 7; i++) {
            v[i] = parseField(f[i], i);
        }
        // Assigned only after all seven fields parse, so a failed prepare() leaves any previously
        // parsed state unchanged.
        fields = f;
        values = v;
    }

    private TreeSet<Integer> parseField(String field, int index) throws ParseException {
        if (field.equals("?")) {
            if (index != DAY_OF_MONTH && index != DAY_OF_WEEK) {
                throw new ParseException("'?' not allowed in field " + (index + 1) + ": " + cronExpression, 0);
            }
            // null means no restriction, which is different from an empty set.
            return null;
        }
        TreeSet<Integer> set = new TreeSet<Integer>();
        for (String part : field.split(",")) {
            int step = 1;
            String range = part;
            int slash = part.indexOf('/');
            if (slash >= 0) {
                step = parseInt(part.substring(slash + 1));
                range = part.substring(0, slash);
                if (step < 1) {
                    throw new ParseException("bad step in " + cronExpression, 0);
                }
            }
            int from;
            int to;
            if (range.equals("*")) {
                from = MIN[index];
                to = MAX[index];
            } else if (index == DAY_OF_MONTH && range.equals("L")) {
                from = LAST_DAY_VALUE;
                to = LAST_DAY_VALUE;
            } else {
                int dash = range.indexOf('-');
                from = parseInt(dash < 0 ? range : range.substring(0, dash));
                // A plain value is a single number unless a step follows it, in which case it runs
                // to the field maximum: "0/15" in minutes covers 0 to 59 and yields {0, 15, 30,
                // 45}. With a dash, the range ends at the given number, so "5-10/2" yields {5, 7,
                // 9}.
                to = dash < 0 ? (slash >= 0 ? MAX[index] : from) : parseInt(range.substring(dash + 1));
            }
            // The number 32 is also accepted literally in day-of-month and means the same as "L".
            if (from < MIN[index] || to > MAX[index] || from > to) {
                throw new ParseException("value out of range in " + cronExpression, 0);
            }
            for (int x = from; x <= to; x += step) {
                set.add(x);
            }
        }
        return set;
    }

    private int parseInt(String s) throws ParseException {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new ParseException("not a number '" + s + "' in " + cronExpression, 0);
        }
    }

    /**
     * A ParseException during lazy parsing becomes an IllegalStateException. For "?" a new empty
     * set is returned; otherwise the live set is returned, so changing it changes the schedule.
     */
    private TreeSet<Integer> field(int index) {
        if (values == null) {
            try {
                prepare();
            } catch (ParseException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return values[index] == null ? new TreeSet<Integer>() : values[index];
    }

    /** @return the raw minutes field, e.g. "0/15" */
    public String getMinutesString() {
        // Calls field() only to make sure the fields array has been parsed.
        field(MINUTE);
        return fields[MINUTE];
    }

    public SortedSet<Integer> getMinutes() {
        return field(MINUTE);
    }

    public SortedSet<Integer> getHours() {
        return field(HOUR);
    }

    public SortedSet<Integer> getDaysOfMonth() {
        return field(DAY_OF_MONTH);
    }

    public Collection<Integer> getDaysOfWeek() {
        return field(DAY_OF_WEEK);
    }

    public Collection<Integer> getMonths() {
        return field(MONTH);
    }

    /** @return the first time strictly after the given one that matches, or null if none (within 5 years) */
    public Date getNextValidTimeAfter(Date after) {
        ZoneId zone = ZoneId.systemDefault();
        // Truncating and adding one second makes the result strictly later; for example,
        // 10:07:30.5 starts the search at 10:07:31.
        LocalDateTime start = LocalDateTime.ofInstant(after.toInstant(), zone).truncatedTo(ChronoUnit.SECONDS)
                .plusSeconds(1);
        LocalDate day = start.toLocalDate();
        // Scans 5 × 366 = 1830 days from the start day and returns null if none of them matches.
        for (int i = 0; i < 5 * 366; i++, day = day.plusDays(1)) {
            if (!dayMatches(day)) {
                continue;
            }
            // Earlier hours and minutes are skipped only on the starting day; seconds are filtered
            // by the isBefore check below. For "0 0/15 * * * ? *" and a start of 10:07:31, minute
            // 0 is skipped and 10:15:00 is returned.
            boolean sameDay = day.equals(start.toLocalDate());
            for (int h : field(HOUR)) {
                if (sameDay && h < start.getHour()) {
                    continue;
                }
                for (int m : field(MINUTE)) {
                    if (sameDay && h == start.getHour() && m < start.getMinute()) {
                        continue;
                    }
                    for (int s : field(SECOND)) {
                        LocalDateTime t = day.atTime(h, m, s);
                        if (!t.isBefore(start)) {
                            return Date.from(t.atZone(zone).toInstant());
                        }
                    }
                }
            }
        }
        return null;
    }

    private boolean dayMatches(LocalDate day) {
        // YEAR and MONTH cannot be "?", so field() returns their real sets; this call also ensures
        // values is parsed before it is read directly below.
        if (!field(YEAR).contains(day.getYear()) || !field(MONTH).contains(day.getMonthValue())) {
            return false;
        }
        if (values[DAY_OF_MONTH] != null) {
            // The last-day flag lets a 32 in the set match, for example, 28 February 2023 or 30
            // April.
            boolean last = day.getDayOfMonth() == day.lengthOfMonth();
            if (!values[DAY_OF_MONTH].contains(day.getDayOfMonth())
                    && !(last && values[DAY_OF_MONTH].contains(LAST_DAY_VALUE))) {
                return false;
            }
        }
        // When both day fields are restricted, a day must satisfy both.
        if (values[DAY_OF_WEEK] != null) {
            // Converts the ISO numbering (Monday 1 to Sunday 7) to Sunday = 1: Sunday 7 % 7 + 1 =
            // 1, Monday 1 % 7 + 1 = 2, and Saturday 6 % 7 + 1 = 7.
            int dow = day.getDayOfWeek().getValue() % 7 + 1;
            if (!values[DAY_OF_WEEK].contains(dow)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return cronExpression;
    }
}

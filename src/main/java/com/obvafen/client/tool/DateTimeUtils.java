/*
 * Turns dates into localized relative phrases and converts between Date objects and ISO 8601 text
 * with a colon in the zone offset. The two phrase methods measure the absolute gap from the
 * current clock in whole seconds and pick a unit by threshold, reading every word from string
 * resources of the given Context. fromCalendar writes and getDate reads the layout
 * yyyy-MM-ddTHH:mm:ss followed by an offset such as +02:00.
 */
package com.obvafen.client.tool;

import android.annotation.SuppressLint;
import android.content.Context;

import com.obvafen.client.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTimeUtils {

    /**
     * Returns an empty string for a null date. Because the gap is absolute, a future date reads
     * the same as a past one, and a month is counted as 30 days.
     */
    public static String calculateTimeDiff(Context context, Date postDate) {
        String finalTime = "";
        if (postDate != null) {
            long nowTime = new Date().getTime();
            long postTime = postDate.getTime();

            // Whole seconds; integer division drops remainders all the way down, so 119 seconds
            // later reads as 1 minute.
            long diffTime = Math.abs(nowTime - postTime) / 1000;

            if (diffTime < 60) {
                finalTime = context.getString(R.string.time_just_now);

            } else if (diffTime < 60 * 60) {
                int minutes = (int) (diffTime / 60);
                // The count and the unit word are joined with a space; only counts above 1 take
                // the plural resource, so 3700 seconds reads as 1 hour in the singular.
                finalTime = minutes + " " + (minutes > 1 ?
                        context.getString(R.string.time_minutes_ago) : context.getString(R.string.time_minute_ago));

            } else if (diffTime < 60 * 60 * 24) {
                int hours = (int) (diffTime / (60 * 60));
                finalTime = hours + " " + (hours > 1 ?
                        context.getString(R.string.time_hours_ago) : context.getString(R.string.time_hour_ago));

            } else if (diffTime < 60 * 60 * 24 * 30) {
                int days = (int) (diffTime / (60 * 60 * 24));
                finalTime = days + " " + (days > 1 ?
                        context.getString(R.string.time_days_ago) : context.getString(R.string.time_day_ago));

            } else {
                // Example: 45 days is 3,888,000 seconds, at or above the 2,592,000 threshold, so
                // months is 1 and the singular word is used.
                int months = (int) (diffTime / (60 * 60 * 24 * 30));
                finalTime = months + " " + (months > 1 ?
                        context.getString(R.string.time_months_ago) : context.getString(R.string.time_month_ago));
            }
        }
        return finalTime;
    }

    /**
     * Always starts with the last-seen phrase and a space, so a null date yields just that prefix.
     * Thresholds differ from calculateTimeDiff: under 30 minutes counts as online, hours run up to
     * 2 days, and weeks cover 2 to 30 days.
     */
    public static String calculateLastSeenTime(Context context, Date lastSeenDate) {
        String finalTime = context.getString(R.string.time_last_seen) + " ";
        if (lastSeenDate != null) {
            long nowTime = new Date().getTime();
            long postTime = lastSeenDate.getTime();

            long diffTime = Math.abs(nowTime - postTime) / 1000;

            if (diffTime < 60 * 30) {
                finalTime += context.getString(R.string.time_is_online);

            } else if (diffTime < 60 * 60) {
                finalTime += context.getString(R.string.time_less_sufix) + " ";
                int minutes = (int) (diffTime / 60);
                finalTime += minutes + " " + (minutes > 1 ?
                        context.getString(R.string.time_minutes_ago) : context.getString(R.string.time_minute_ago));

            } else if (diffTime < 60 * 60 * 24 * 2) {
                finalTime += context.getString(R.string.time_less_sufix) + " ";
                // Hours reach up to 47 here because the branch ends at 2 days, so 40 hours reads
                // as 40 hours rather than 1 day.
                int hours = (int) (diffTime / (60 * 60));
                finalTime += hours + " " + (hours > 1 ?
                        context.getString(R.string.time_hours_ago) : context.getString(R.string.time_hour_ago));

            } else if (diffTime < 60 * 60 * 24 * 30) {
                // From 2 to 6 days weeks is 0 and the days fallback runs, so 3 days reads as 3
                // days; from 7 days on, 10 days for instance reads as 1 week.
                int weeks = (int) (diffTime / (60 * 60 * 24 * 7));
                if (weeks > 0) {
                    finalTime += weeks + " " + (weeks > 1 ?
                            context.getString(R.string.time_weeks_ago) : context.getString(R.string.time_week_ago));
                } else {
                    int days = (int) (diffTime / (60 * 60 * 24));
                    finalTime += days + " " + (days > 1 ?
                            context.getString(R.string.time_days_ago) : context.getString(R.string.time_day_ago));
                }
            } else {
                int months = (int) (diffTime / (60 * 60 * 24 * 30));
                finalTime += months + " " + (months > 1 ?
                        context.getString(R.string.time_months_ago) : context.getString(R.string.time_month_ago));
            }
        }
        return finalTime;
    }

    /**
     * Formats in the JVM default time zone; SimpleDateFormat's Z writes the offset as +hhmm, which
     * is then rewritten with a colon.
     */
    @SuppressLint("SimpleDateFormat")
    public static String fromCalendar(final Calendar calendar) {
        Date date = calendar.getTime();
        String formatted = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .format(date);
        // The formatted text is 24 characters with the offset at indices 19 to 23, so splitting at
        // 22 turns +0200 into +02:00.
        return formatted.substring(0, 22) + ":" + formatted.substring(22);
    }

    /**
     * Current time from a default-zone calendar, formatted by fromCalendar.
     */
    public static String now() {
        return fromCalendar(GregorianCalendar.getInstance());
    }

    /**
     * Returns a Date object representing the specified positive or negated
     * ISO8601 date string.
     */
    @SuppressLint("SimpleDateFormat")
    public static Date getDate(final String iso8601string)
            throws ParseException {

        // A Z designator becomes +00:00 so UTC input reaches the same colon form; every Z in the
        // string is replaced, not only a trailing one.
        String s = iso8601string.replace("Z", "+00:00");
        try {
            // Index 22 is the offset colon only when the text has whole seconds and no fraction;
            // input shorter than 23 characters throws here and is reported as a ParseException.
            s = s.substring(0, 22) + s.substring(23);  // to get rid of the ":"
        } catch (IndexOutOfBoundsException e) {
            throw new ParseException("Invalid length", 0);
        }
        // Example: ...T12:00:00+02:00 becomes ...T12:00:00+0200, which the Z pattern parses.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(s);
    }
}

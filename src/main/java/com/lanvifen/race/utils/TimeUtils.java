/*
 * Converts Unix timestamps in seconds, taken as strings, into Chinese-formatted date text, and
 * builds duration and minute strings. Each date formatter is a static instance shared by all
 * callers. Formatting uses the default time zone and the fixed China locale. Most parse failures
 * return "" or a fixed fallback, but formatDuration and getWeekdayName let NumberFormatException
 * propagate.
 */
package com.lanvifen.race.utils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeUtils {

    /**
     * Seconds-to-milliseconds multiplier applied to every timestamp string before formatting.
     */
    private static long SECOND_MILLIS = 1000;
    private static SimpleDateFormat monthDayHourMinuteFormat = new SimpleDateFormat("MM月dd日HH:mm",
            Locale.CHINA);
    private static SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM月dd日",
            Locale.CHINA);
    private static SimpleDateFormat yearMonthDayFormat = new SimpleDateFormat("yyyy年MM月dd日",
            Locale.CHINA);
    private static SimpleDateFormat chineseYearDateTimeFormat = new
            SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA);
    private static SimpleDateFormat dashDateTimeFormat = new
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    private static SimpleDateFormat chineseDateTimeFormat = new
            SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA);

    /**
     * datetime 单位是秒
     */
    public static String formatTimestamp(String datetime, SimpleDateFormat formatter) {
        // datetime must be whole seconds, e.g. "1" is formatted as 1000 ms; non-numeric input
        // returns "".
        try {
            long val = Long.parseLong(datetime) * SECOND_MILLIS;
            return formatter.format(val);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 时间格式化 dateStr为时间戳
     */
    public static String formatMonthDay(String dateStr) {
        // Unparseable input yields "" rather than an exception.
        String dateTime = "";
        try {
            long val = Long.parseLong(dateStr) * SECOND_MILLIS;
            dateTime = monthDayFormat.format(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateTime;
    }

    /**
     * 创建时间
     */
    public static String formatYearMonthDayTime(String dateStr) {
        String dateTime = "";
        try {
            long val = Long.parseLong(dateStr) * SECOND_MILLIS;
            dateTime = chineseDateTimeFormat.format(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateTime;
    }

    /**
     * Both arguments are seconds, despite the variable name itMinute. Example: "0" and "90061"
     * give 1 day, leaving 3661, then 1 hour, leaving 61, then 1 minute, which yields "1天01小时01分".
     * Remaining seconds are dropped. A negative span returns "", and the day part appears only
     * when at least one day remains.
     */
    public static String formatDuration(String time ,String time1) {
            StringBuilder formatedTime = new StringBuilder();
            long itHour;
            long itMinute = Long.parseLong(time1) - Long.parseLong(time);
            if (itMinute < 0) {
                return "";
            } else {
                long itDay = itMinute / (24 * 60 * 60);
                //相差的天数数
                if ((int) itDay > 0) {
                    itMinute = Math.round(itMinute) - itDay * 24 * 60 * 60;
                    formatedTime.append(itDay);
                    formatedTime.append("天");
                }
                //相差的小时数
                itHour = itMinute / (60 * 60);
                if ((int) itHour > 0) {
                    itMinute = Math.round(itMinute) - itHour * 60 * 60;
                    if (itHour < 10) {
                        formatedTime.append("0");
                        formatedTime.append(itHour);
                        formatedTime.append("小时");
                    } else {
                        formatedTime.append(itHour);
                        formatedTime.append("小时");
                    }
                } else {
                    // Hours are always present, so a span under an hour still shows "00小时".
                    formatedTime.append("00小时");
                }
                LogUtils2.logError("DateUtils", "minutes   " + itMinute);
               long  itMinute1 = itMinute/60;
                //转换 秒 TO 分钟

                if (itMinute1 <= 9 && itMinute1 >= 0) {
                    formatedTime.append("0");
                    formatedTime.append(itMinute1);
                    formatedTime.append("分");
                } else if (itMinute1 < 0) {
                    formatedTime.append("00分");
                } else {
                    formatedTime.append(itMinute1);
                    formatedTime.append("分");
                }
                return formatedTime.toString();
            }

    }

    //yyyy-mm-dd hh:ff格式化日期 传入的是时间戳
    public static String formatDashDateTime(String dateStr) {
        // Returns the fixed fallback text instead of throwing when dateStr is not a number.
        String dateTime;
        try {
            long val = Long.parseLong(dateStr) * SECOND_MILLIS;
            dateTime = dashDateTimeFormat.format(val);
        } catch (Exception e) {
            return "1970 1 1 00 00";
        }

        return dateTime;
    }

    /***
     * 分钟+秒数
     */
    public static String formatMinuteSecond(long ms) {
        // Takes milliseconds and returns "MM:SS" by padding the remainder to five digits and
        // keeping the first two. Example: 65432 gives "01" and 5432, which becomes "05432" and
        // then "05", so "01:05". Minutes are not capped at 59.
        long minute = ms / (60 * 1000);
        String sminute = minute + "";
        long ll = ms % (60 * 1000);
        String second = ll + "";
        if (sminute.length() < 2) {
            sminute = "0" + minute;
        } else {
            sminute = minute + "";
        }
        if (second.length() == 4) {
            second = "0" + ll;
        } else if (second.length() == 3) {
            second = "00" + ll;
        } else if (second.length() == 2) {
            second = "000" + ll;
        } else if (second.length() == 1) {
            second = "0000" + ll;
        }
        // Safe to cut two characters because the remainder is at most 59999, so after padding it
        // always has five digits.
        String second1 = second.trim().substring(0, 2);
        return sminute + ":" + second1;
    }

    /**
     * 星期几
     *
     * @param dateTime 时间戳
     * @return 周一 周二......周日
     */
    public static String getWeekdayName(String dateTime) {
        // Seconds-based; non-numeric input throws NumberFormatException. DAY_OF_WEEK starts at 1
        // for Sunday, so subtracting 1 indexes the array starting with 周日.
        long time = Long.parseLong(dateTime);
        time = time * SECOND_MILLIS;

        String[] s = new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new java.sql.Timestamp(time));
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (weekDay < 0) {
            weekDay = 0;
        }
        return s[weekDay];
    }

    /**
     * Seconds rounded up to whole minutes: 61 gives "2分", 60 gives "1分" and 0 gives "0分".
     */
    public static String formatMinutesCeil(long time) {
        return (int) Math.ceil(time / 60.0) + "分";
    }

}

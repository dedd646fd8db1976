package com.samsung.android.app.scharm.sppmgr.util;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Wraps one mutable Calendar. Most getters read it, and many "get...Millis" helpers move it as a
 * side effect, so the order of calls on one instance matters.
 */
public class CalendarUtils {
    private static final String TAG = "[CalendarUtils]";
    Calendar cal;
    // true: weeks start on Sunday, false: weeks start on Monday
    private static boolean calFirstDay = true;

    public static void setFirstDay(boolean value) {
        calFirstDay = value;
    }

    public static boolean getFirstDay() {
        return calFirstDay;
    }

    /**
     * The given Calendar is kept, not copied, so changes made here are visible to the caller and
     * the other way round.
     */
    public CalendarUtils(Calendar cal) {
        this.cal = cal;        
        if (calFirstDay) {
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
        } else {
            cal.setFirstDayOfWeek(Calendar.MONDAY);
        }
    }

    public CalendarUtils() {
        cal = Calendar.getInstance();
        if (calFirstDay) {
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
        } else {
            cal.setFirstDayOfWeek(Calendar.MONDAY);
        }
    }

    /**
     * 
     * @return year, month and day of month
     */
    public ArrayList<Integer> getFullDate() {
        // Month is 1-based here, because getMonth adds 1 to Calendar.MONTH.
        ArrayList<Integer> dateList = new ArrayList<Integer>();
        dateList.add(getYear());
        dateList.add(getMonth());
        dateList.add(getToday());
        return dateList;
    }

    /**
     * 
     * @return year, month, day of month and time in millis, or an empty list if full is false
     */
    public ArrayList<Long> getFullDate(boolean full) {
        // With full false the list is empty, so callers must not index into it.
        ArrayList<Long> dateList = new ArrayList<Long>();
        if (full) {
            dateList.add((long) getYear());
            dateList.add((long) getMonth());
            dateList.add((long) getToday());
            dateList.add((long) getTimeMillis());
            return dateList;
        } else {
            return dateList;
        }
    }

    /**
     * 
     * @param time
     *            in Millis
     * @return String
     */
    public String getFullDateStringLog(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // No separator follows each unit word; 3 March 2014 at 9:05 gives "2014 Year3 Month3 Day9
        // Hour5 Minute".
        return calendar.get(Calendar.YEAR) + " Year"
                + (calendar.get(Calendar.MONTH) + 1) + " Month"
                + calendar.get(Calendar.DAY_OF_MONTH) + " Day"
                + calendar.get(Calendar.HOUR_OF_DAY) + " Hour"
                + calendar.get(Calendar.MINUTE) + " Minute";
    }

    /**
     * 
     * @return string of year, month, day and hour
     */
    public String getFullDateString() {
        return getYear() + " " + getMonth() + " " + getToday() + " "
                + cal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * 
     * @return Today Date
     */
    public int getToday() {
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 
     * @return week of month
     */
    public int getWeek() {
        Log.d(TAG, "this Week is = " + cal.get(Calendar.WEEK_OF_MONTH));
        return cal.get(Calendar.WEEK_OF_MONTH);
    }

    /**
     * 
     * @return current Month
     */
    public int getMonth() {
        // Calendar.MONTH is 0-based (January is 0), so this returns 1 to 12.
        return cal.get(Calendar.MONTH) + 1;
    }

    /**
     * 
     * @return Year
     */
    public int getYear() {
        return cal.get(Calendar.YEAR);
    }

    /**
     * 
     * @param time
     * in Millis
     */
    public void setTimeFromDB(long time) {
        cal.setTimeInMillis(time);
    }

    /**
     * 
     * @param value
     * number of days
     * @param minus
     * if minus = true , days are subtracted
     */
    public void setDate(int value, boolean minus) {
        if (minus) {
            cal.add(Calendar.DAY_OF_MONTH, -value);
        } else {
            cal.add(Calendar.DAY_OF_MONTH, value);
        }
    }

    /**
     * 
     * @param value
     *            number of months
     * @param minus
     *            if minus = true , months are subtracted
     */
    public void setMonth(int value, boolean minus) {
        if (minus) {
            cal.add(Calendar.MONTH, -value);
        } else {
            cal.add(Calendar.MONTH, value);
        }
    }

    /**
     * 
     * @param value
     *            number of years
     * @param minus
     *            if minus = true , years are subtracted
     */
    public void setYear(int value, boolean minus) {
        if (minus) {
            cal.add(Calendar.YEAR, -value);
        } else {
            cal.add(Calendar.YEAR, value);
        }
    }

    /**
     * 
     * @return time in Millis
     */
    public long getTimeMillis() {
        return cal.getTimeInMillis();
    }

    /**
     * 
     * @return first day of the current month in Millis, time of day unchanged
     */
    public long getFirstDayOfMonthMillis() {
        // Only year, month and day are set, so the time of day stays. cal is left on that date for
        // later calls.
        cal.set(getYear(), getMonth() - 1, 1);
        Log.d(TAG,
                "getFirstDayOfMonthMillis = " + getYear() + ", " + getMonth()
                        + " - " + getToday() + " Millis = " + getTimeMillis());
        return getTimeMillis();
    }

    /**
     * 
     * @param time Long type time of Millis
     * @return first day of that month in Millis, time of day unchanged
     */
    public long getFirstDayOfMonthMillis(long time) {
        cal.setTimeInMillis(time);
        cal.set(getYear(), getMonth() - 1, 1);
        Log.d(TAG,
                "getFirstDayOfMonthMillis = " + getYear() + ", " + getMonth()
                        + " - " + getToday() + " Millis = " + getTimeMillis());
        return cal.getTimeInMillis();
    }

    /**
     * 
     * @return last day of the current month in Millis, time of day unchanged
     */
    public long getLastDayOfMonthMillis() {
        // getActualMaximum is read before set() runs, so it uses the month cal is already in, for
        // example 28 for February 2013.
        cal.set(getYear(), getMonth() - 1,
                cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        Log.d(TAG,
                "getFirstDayOfMonthMillis = " + getYear() + ", " + getMonth()
                        + " - " + getToday() + " Millis = " + getTimeMillis());
        return getTimeMillis();
    }

    /**
     * 
     * @param time long type Millis
     * @return last day of that month in Millis, time of day unchanged
     */
    public long getLastDayOfMonthMillis(long time) {
        cal.setTimeInMillis(time);
        cal.set(getYear(), getMonth() - 1,
                cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        Log.d(TAG,
                "getFirstDayOfMonthMillis = " + getYear() + ", " + getMonth()
                        + " - " + getToday() + " Millis = " + getTimeMillis());
        return cal.getTimeInMillis();
    }

    /**
     * @param time Long type Millis
     * @return time one week later
     */
    public long getAfterWeekMillis(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Adding one WEEK_OF_MONTH moves the date forward 7 days and rolls across month ends.
        calendar.add(Calendar.WEEK_OF_MONTH, +1);
        return calendar.getTimeInMillis();
    }

    /**
     * @param time Long type Millis
     * @return time two weeks later
     */
    public long getAfter2Week(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.WEEK_OF_MONTH, +2);
        return calendar.getTimeInMillis();
    }



    /**
     * @param time Long type Millis
     * @return time one month later
     */
    public long getAfterMonthMillis(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.MONTH, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * @param time Long type Millis
     * @return time one month later minus one day
     */
    public long getAfterMonthOneMillis(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // The month is added first, and Calendar clamps the day: 31 January goes to 28 February,
        // and then to 27 February after minus one day.
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTimeInMillis();
    }

    /**
     * 
     * @return first day of the current week in Millis
     * (Sunday if calFirstDay == true, otherwise Monday)
     */
    public long getFirstDayOfWeekMillis() {
        // Moves cal itself within the current week and keeps the time of day.
        if (calFirstDay) {
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        } else {
            cal.setFirstDayOfWeek(Calendar.MONDAY);
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        }
        Log.d(TAG,
                "getFirstDayOfMonthMillis = " + getYear() + ", " + getMonth()
                        + " - " + getToday() + " Millis = " + getTimeMillis());
        return getTimeMillis();
    }

    /**
     * 
     * @param time
     * Long type Millis
     * @return first day of that week in Millis
     * (Sunday if calFirstDay == true, otherwise Monday)
     */
    public long getFirstDayOfWeekMillis(long time) {
        // The first day of week is set before the time so that set(DAY_OF_WEEK) resolves within
        // the intended week.
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(calFirstDay ? Calendar.SUNDAY
                : Calendar.MONDAY);
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        // Replaces the instance calendar. Every later getter on this object reads this new date.
        cal = calendar;
        Log.d(TAG,
                "getFirstDayOfMonthMillis = " + getYear() + ", " + getMonth()
                        + " - " + getToday() + " Millis = " + getTimeMillis());
        return getTimeMillis();
    }
    /**
     * 
     * @return last day of the current week in Millis
     * (Saturday if calFirstDay == true, otherwise Sunday)
     */   
    public long getLastDayOfWeekMillis() {
        // With a Monday start, the week ends on Sunday, so SUNDAY here is the last day.
        if (calFirstDay) {
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        } else {
            cal.setFirstDayOfWeek(Calendar.MONDAY);
            cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        }
        Log.d(TAG,
                "getFirstDayOfMonthMillis = " + getYear() + ", " + getMonth()
                        + " - " + getToday() + " Millis = " + getTimeMillis());
        return getTimeMillis();
    }
    /**
     * 
     * @param time
     *            Long type Millis
     * @return last day of that week in Millis
     * (Saturday if calFirstDay == true, otherwise Sunday)
     */    
    public long getLastDayOfWeekMillis(long time) {
        Calendar calendar = Calendar.getInstance();
        if (calFirstDay) {
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        } else {
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
        }
        calendar.setTimeInMillis(time);
        if (calFirstDay) {
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        } else {
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        }
        // As in getFirstDayOfWeekMillis(long), the instance calendar is replaced by this result.
        cal = calendar;
        Log.d(TAG,
                "getFirstDayOfMonthMillis = " + getYear() + ", " + getMonth()
                        + " - " + getToday() + " Millis = " + getTimeMillis());
        return getTimeMillis();
    }

    /**
     * 
     * @param previous
     *            Weekly time
     * @param after
     *            Weekly time
     * @return true if both times fall in the same week, otherwise false
     */
    public boolean isSameWeek(long previous, long after) {

        if (calFirstDay) {
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
        } else {
            cal.setFirstDayOfWeek(Calendar.MONDAY);
        }

        // previous
        setTimeFromDB(previous);
        ArrayList<Integer> baseFullDate = getFullDate();
        // getFirstDayOfWeekMillis keeps the input's time of day, so only the dates of the two week
        // starts are compared below.
        long standardFristDay_pre = getFirstDayOfWeekMillis(previous);
        // after
        setTimeFromDB(after);
        ArrayList<Integer> compareFullDate = getFullDate();
        long standardFristDay_after = getFirstDayOfWeekMillis(after);

        // These recomputations feed the logs and the comparison. The result depends only on the
        // two week-start dates.
        setTimeFromDB(standardFristDay_pre);
        ArrayList<Integer> standardFristDay_pre_full = getFullDate();
        setTimeFromDB(standardFristDay_after);
        ArrayList<Integer> standardFristDay_after_full = getFullDate();

        Log.d(TAG,
                "baseList : " + baseFullDate.get(0) + " - "
                        + baseFullDate.get(1) + " - " + baseFullDate.get(2));
        Log.d(TAG,
                "compareList : " + compareFullDate.get(0) + " - "
                        + compareFullDate.get(1) + " - "
                        + compareFullDate.get(2));
        Log.d(TAG,
                "standardFristDay_base      : "
                        + standardFristDay_pre_full.get(0) + " - "
                        + standardFristDay_pre_full.get(1) + " - "
                        + standardFristDay_pre_full.get(2));
        Log.d(TAG,
                "standardFristDay_compare : "
                        + standardFristDay_after_full.get(0) + " - "
                        + standardFristDay_after_full.get(1) + " - "
                        + standardFristDay_after_full.get(2));
        // The comparison is on calendar dates, not on exact millis.
        if (standardFristDay_pre_full.equals(standardFristDay_after_full)) {
            Log.d(TAG, "Same Week !!!");
            return true;
        } else {
            Log.d(TAG, "Not Same Week !!!");
            return false;
        }
    }

    /**
     * @param previous
     * time whose month range is computed
     * @param after
     * time to check against that range
     * @return true same month else return false
     */
    public boolean isSameMonth(long previous, long after) {

        if (calFirstDay) {
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
        } else {
            cal.setFirstDayOfWeek(Calendar.MONDAY);
        }
        long subFirstWeek;
        long subEndWeek;
        // These helpers reassign cal on each call, so each nested result depends on the call
        // before it. A week belongs to the month of its last day.
        if (getFirstDayOfMonthMillis(previous) == getFirstDayOfMonthMillis(getLastDayOfWeekMillis(previous))) {
            subFirstWeek = getFirstDayOfMonthMillis(previous);
            subEndWeek = getLastDayOfMonthMillis(previous);

            if (subFirstWeek != getFirstDayOfWeekMillis(subFirstWeek)) {
                subFirstWeek = getFirstDayOfWeekMillis(subFirstWeek);
            }

            if (subEndWeek != getLastDayOfWeekMillis(subEndWeek)) {
                subEndWeek = getFirstDayOfWeekMillis(subEndWeek);
                Date date = new Date(subEndWeek);
                // Date.setDate(day - 1) steps back one day. Day 0 rolls over to the last day of
                // the previous month.
                date.setDate(date.getDate() - 1);                
                subEndWeek = date.getTime();
            }
        } else {
            subFirstWeek = getFirstDayOfWeekMillis(previous);
            subEndWeek = getLastDayOfMonthMillis(getLastDayOfWeekMillis(previous));            
            if (subEndWeek != getLastDayOfWeekMillis(subEndWeek)) {
                subEndWeek = getFirstDayOfWeekMillis(subEndWeek);
                Date date = new Date(subEndWeek);
                date.setDate(date.getDate() - 1);
                subEndWeek = date.getTime();
            }
        }

        // From here on, cal is only repositioned for logging; the bounds were fixed above.
        setTimeFromDB(previous);
        ArrayList<Integer> changedFullDate = getFullDate();
        // DB StartDate
        setTimeFromDB(after);
        ArrayList<Integer> DBFullDate = getFullDate();
        // FistDay
        setTimeFromDB(subFirstWeek);
        ArrayList<Integer> FirstDay = getFullDate();        
        // LastDay
        setTimeFromDB(subEndWeek);
        ArrayList<Integer> endDay = getFullDate();
        Log.d(TAG,
                "Original Time : " + changedFullDate.get(0) + " - "
                        + changedFullDate.get(1) + " - "
                        + changedFullDate.get(2));
        Log.d(TAG,
                "DataBase Time : " + DBFullDate.get(0) + " - "
                        + DBFullDate.get(1) + " - " + DBFullDate.get(2));
        Log.d(TAG,
                "Standard FirstDay : " + FirstDay.get(0) + " - "
                        + FirstDay.get(1) + " - " + FirstDay.get(2));
        Log.d(TAG,
                "Standard LastDay : " + endDay.get(0) + " - "
                        + endDay.get(1) + " - " + endDay.get(2));
        // Both bounds are inclusive.
        if (after >= subFirstWeek && after <= subEndWeek) {
            Log.d(TAG, "Same Month!!!");
            return true;
        } else {
            Log.d(TAG, "Not Same Month !!!");
            return false;
        }
    }

    /**
     * 
     * @param cursor
     *            - From database
     * @param time
     *            - Today time
     * @return previous week millis list
     */

    public ArrayList<Long> getPreviousWeek(Cursor cursor, long time) {
        ArrayList<Long> previousList = new ArrayList<Long>();

        // Date setters work in the default time zone and leave milliseconds as they were.
        Date changeDate = new Date(time);
        changeDate.setHours(23);
        changeDate.setMinutes(59);
        changeDate.setSeconds(59);

        setTimeFromDB(changeDate.getTime());
        // Subtracting DAY_OF_WEEK (Sunday is 1, Saturday is 7) lands on the Saturday before. For
        // example, Wednesday (4) minus 4 gives the previous Saturday at 23:59:59.
        setDate(cal.get(Calendar.DAY_OF_WEEK), true);
        long afteroid = getTimeMillis();
        // That Saturday's week start is then taken from cal, and its time is reset to midnight
        // below.
        long pre = getFirstDayOfWeekMillis();
        changeDate = new Date(pre);
        changeDate.setHours(0);
        changeDate.setMinutes(0);
        changeDate.setSeconds(0);
        pre = changeDate.getTime();
        // Rows are walked from last to first. Column 1 is read as a millis timestamp and must fall
        // within pre to afteroid, both ends inclusive.
        if (!cursor.moveToLast()) {
            return previousList;
        }
        do {
            if (!(cursor.getLong(1) < pre)
                    && cursor.getLong(1) <= afteroid) {
                previousList.add((cursor
                        .getLong(1)));
                Log.d(TAG, "getPreviousWeek = "
                        + getFullDateStringLog(cursor
                                .getLong(1)));
            }
        } while (cursor.moveToPrevious());
        return previousList;
    }

    /**
     * 
     * @param cursor
     * - From database
     * @param time - Today time
     * @return Next week millis list
     */
    public ArrayList<Long> getNextWeek(Cursor cursor, long time) {
        ArrayList<Long> afterList = new ArrayList<Long>();

        Date changeDate = new Date(time);
        changeDate.setHours(23);
        changeDate.setMinutes(59);
        changeDate.setSeconds(59);

        setTimeFromDB(changeDate.getTime());
        // For example, Wednesday (4) plus 7 - 4 + 7 = 10 days gives the Saturday of the following
        // week.
        setDate(7 - cal.get(Calendar.DAY_OF_WEEK) + 7, false);
        long afteroid = getTimeMillis();
        long pre = getFirstDayOfWeekMillis();
        changeDate = new Date(pre);
        changeDate.setHours(0);
        changeDate.setMinutes(0);
        changeDate.setSeconds(0);
        pre = changeDate.getTime();
        if (!cursor.moveToLast()) {
            return afterList;
        }
        do {
            if (!(cursor.getLong(1) < pre)
                    && cursor.getLong(1) <= afteroid) {
                afterList.add((cursor
                        .getLong(1)));
                Log.d(TAG, "getNextWeek= "
                        + getFullDateStringLog(cursor
                                .getLong(1)));
            }
        } while (cursor.moveToPrevious());
        return afterList;
    }
    
    /**
     * 
     * @param from - current time in Millis
     * @return previous week time in Millis
     */
    public long getPreviousWeek(long from) {
        setTimeFromDB(from);
        // Same step as above without fixing the time of day. The result is the preceding Saturday
        // at the input's clock time.
        setDate(cal.get(Calendar.DAY_OF_WEEK), true);
        return getTimeMillis();
    }

    /**
     * 
     * @param from - current time in Millis
     * @return Next week time in Millis
     */
    public long getNextWeek(long from) {
        setTimeFromDB(from);
        // For example, Wednesday (4) plus 3 gives the Saturday of the same week. On a Saturday the
        // date is unchanged.
        setDate(7 - cal.get(Calendar.DAY_OF_WEEK), false);
        return getTimeMillis();
    }

    /**
     * 
     * @param from - current time in Millis
     * @return previous month last day time in Millis
     */
    public long getPreviousMonth(long from) {
        setTimeFromDB(from);
        Log.d(TAG, "This month = " + cal.get(Calendar.MONTH));
        // Calendar clamps the day, so 31 March becomes 28 or 29 February before the day is set to
        // the month maximum.
        setMonth(1, true);
        Log.d(TAG, "Previous Month = " + getFullDate());
        Date date = new Date(cal.getTimeInMillis());
        // getActualMaximum is read from cal, which is already in the previous month, so the day is
        // valid for that month.
        date.setDate(cal.getActualMaximum(Calendar.DATE));
        date.setHours(23);
        date.setMinutes(59);
        date.setSeconds(59);
        return date.getTime();
    }

    /**
     * 
     * @param from - current time in Millis
     * @return Next month First day time in Millis
     */
    public long getNextMonth(long from) {
        setTimeFromDB(from);
        setMonth(1, false);
        Date date = new Date(cal.getTimeInMillis());
        // Setting the day to 1 after adding a month avoids any concern about clamping, since every
        // month has day 1.
        date.setDate(1);
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        return date.getTime();
    }

    /**
     * 
     * @param today - current time in Millis
     * @return Yesterday time in Millis
     */
    public long getYesterDay(long today) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(today);
        calendar.add(Calendar.DATE, -1);
        return calendar.getTimeInMillis();
    }
    /**
     * 
     * @param today - current time in Millis
     * @return Tomorrow time in Millis
     */
    public long getTomorrow(long today) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(today);
        calendar.add(Calendar.DATE, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * 
     * @param from - current time in Millis
     * @return first day of the month at 00:00:00 in millis
     */
    public long getMonthlyMin(long from) {
        // This also moves cal to the first of the month.
        long changedDate = getFirstDayOfMonthMillis(from);
        Date date = new Date(changedDate);
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        changedDate = date.getTime();
        return changedDate;
    }

    /**
     * 
     * @param from - current time in Millis
     * @return last day of the month at 23:59:59 in millis
     */
    public long getMonthlyMax(long from) {
        long changedDate = getLastDayOfMonthMillis(from);
        Date date = new Date(changedDate);
        date.setHours(23);
        date.setMinutes(59);
        date.setSeconds(59);
        changedDate = date.getTime();
        return changedDate;
    }
    /**
     * 
     * @param from - current time in Millis
     * @return first day of the week at 00:00:00 in millis
     */
    public long getWeeklyMin(long from) {
        // This replaces cal with the calendar for that week start.
        long changedDate = getFirstDayOfWeekMillis(from);
        Date date = new Date(changedDate);
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        changedDate = date.getTime();
        return changedDate;
    }
    /**
     * 
     * @param from - current time in Millis
     * @return last day of the week at 23:59:59 in millis
     */
    public long getWeeklyMax(long from) {
        // This replaces cal with the calendar for that week end.
        long changedDate = getLastDayOfWeekMillis(from);
        Date date = new Date(changedDate);
        date.setHours(23);
        date.setMinutes(59);
        date.setSeconds(59);
        changedDate = date.getTime();
        return changedDate;
    }

}

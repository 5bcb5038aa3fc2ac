/*
 * Decides whether a reminder may be shown at an instant from a pause flag, a daily limit with its
 * stored sent count, and a local quiet-hours window; date gives the local day key the count is
 * kept under.
 */
package ru.norletia.preview;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;

/** Daily reminder budget and quiet-hours evaluation. */
public final class ReminderPolicy {
    public static String date(long millis, String timezone) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.of(timezone)).toLocalDate().toString();
    }

    public static boolean allowed(long millis,
                                  String timezone,
                                  String quietStart,
                                  String quietEnd,
                                  boolean paused,
                                  int dailyLimit,
                                  String budgetDate,
                                  int sentCount) {
        // A sent count from an earlier day is ignored, so the budget resets at local midnight.
        if (paused || dailyLimit < 1
                || (date(millis, timezone).equals(budgetDate) && sentCount >= dailyLimit)) return false;
        LocalTime local = Instant.ofEpochMilli(millis).atZone(ZoneId.of(timezone)).toLocalTime();
        LocalTime start = LocalTime.parse(quietStart), end = LocalTime.parse(quietEnd);
        // Equal bounds mean there are no quiet hours.
        if (start.equals(end)) return true;
        // A start after the end wraps midnight. Example: 22:00 to 08:00 with local 23:15 is quiet;
        // 08:00 exactly is not, since the end is exclusive.
        boolean quiet = start.isBefore(end) ? !local.isBefore(start) && local.isBefore(end) : !local.isBefore(start) || local.isBefore(end);
        return !quiet;
    }
}

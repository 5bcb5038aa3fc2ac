/*
 * Finds the next reminder instant from weekdays and local times in a timezone, and turns ISO
 * instants into epoch milliseconds, with 0 for anything unparsable.
 */
package ru.norletia.preview;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;

/** Pure schedule calculation used by reminder alarms. */
public final class ScheduleMath {
    public static long next(long afterMillis, String timezone, List<Integer> days, List<String> times) {
        ZoneId zone = ZoneId.of(timezone);
        LocalDate cursor = Instant.ofEpochMilli(afterMillis).atZone(zone).toLocalDate();
        long best = Long.MAX_VALUE;
        // Today plus eight days covers every weekday at least once even when today's slots have
        // passed; days use ISO numbering, 1 Monday to 7 Sunday.
        for (int offset = 0; offset <= 8; offset++) {
            LocalDate date = cursor.plusDays(offset);
            if (!days.contains(date.getDayOfWeek().getValue())) continue;
            for (String time : times) {
                long at = date.atTime(LocalTime.parse(time)).atZone(zone).toInstant().toEpochMilli();
                // Strictly after, so passing a previous result back in yields the following slot.
                if (at > afterMillis && at < best) best = at;
            }
        }
        // Long.MAX_VALUE when days or times are empty or match nothing.
        return best;
    }

    public static long iso(String value) {
        try { return Instant.parse(value).toEpochMilli(); } catch (Exception error) { return 0; }
    }
}

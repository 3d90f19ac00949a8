// Stand-in for Jenkins core's jenkins.util.TimeDuration: a delay given as "30", "30sec", "5min", "2h".
package jenkins.util;

import java.util.concurrent.TimeUnit;

public class TimeDuration {
    private final long millis;

    public TimeDuration(long millis) {
        this.millis = millis;
    }

    public long getTimeInMillis() {
        return millis;
    }

    public int getTimeInSeconds() {
        return (int) (millis / 1000);
    }

    /** Parses a number of seconds, with an optional unit (ms, sec, min, hr/h, day/d). */
    public static TimeDuration fromString(String delay) {
        if (delay == null) return null;
        String s = delay.trim().toLowerCase();
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
        long n = Long.parseLong(s.substring(0, i));
        String unit = s.substring(i).trim();
        TimeUnit u = unit.isEmpty() || unit.startsWith("s") ? TimeUnit.SECONDS
                : unit.startsWith("ms") ? TimeUnit.MILLISECONDS
                : unit.startsWith("m") ? TimeUnit.MINUTES
                : unit.startsWith("h") ? TimeUnit.HOURS
                : unit.startsWith("d") ? TimeUnit.DAYS : null;
        if (u == null) throw new IllegalArgumentException("Invalid time duration: " + delay);
        return new TimeDuration(u.toMillis(n));
    }
}

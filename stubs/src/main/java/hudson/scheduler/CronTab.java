// Stand-in for Jenkins core's hudson.scheduler.CronTab: one crontab line (minute hour day-of-month month
// day-of-week), with Jenkins' H (hash of the job name), ranges, steps, lists and @hourly-style shortcuts.
package hudson.scheduler;

import java.util.BitSet;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class CronTab {
    private static final int[][] RANGES = {{0, 59}, {0, 23}, {1, 31}, {1, 12}, {0, 7}};
    private static final int[] FIELDS = {Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.DAY_OF_WEEK};

    private final BitSet[] bits = new BitSet[5];
    private final TimeZone timeZone;
    private final String spec;

    public CronTab(String format, String hashSeed, TimeZone timeZone) {
        this.spec = format;
        this.timeZone = timeZone;
        String line = format.trim();
        switch (line.toLowerCase(Locale.ROOT)) {
            case "@yearly": case "@annually": line = "H H H H *"; break;
            case "@monthly": line = "H H H * *"; break;
            case "@weekly": line = "H H * * H"; break;
            // @midnight is taken as @daily here; Jenkins keeps it to H H(0-2) * * *, a time
            // between midnight and 2:59 AM.
            case "@daily": case "@midnight": line = "H H * * *"; break;
            case "@hourly": line = "H * * * *"; break;
            default: break;
        }
        String[] parts = line.split("\\s+");
        if (parts.length != 5) throw new IllegalArgumentException("Invalid cron spec: " + format);
        // The hash is String.hashCode of the seed, so H picks other values than Jenkins, which
        // derives them from a digest of the seed.
        int hash = hashSeed == null ? 0 : hashSeed.hashCode() & 0x7fffffff;
        for (int i = 0; i < 5; i++) {
            bits[i] = new BitSet();
            for (String item : parts[i].split(",")) parseItem(item, i, hash);
        }
        if (bits[4].get(7)) bits[4].set(0);
    }

    private void parseItem(String item, int field, int hash) {
        int min = RANGES[field][0];
        int max = field == 4 ? 6 : RANGES[field][1];
        if (field == 2) max = 28; // H for a day of the month stays within every month
        int step = 1;
        int slash = item.indexOf('/');
        if (slash >= 0) {
            step = Integer.parseInt(item.substring(slash + 1));
            item = item.substring(0, slash);
        }
        int from;
        int to;
        if (item.startsWith("H")) {
            if (item.length() > 1) {
                String[] range = item.substring(2, item.length() - 1).split("-");
                min = Integer.parseInt(range[0]);
                max = Integer.parseInt(range[1]);
            }
            if (slash < 0) {
                from = to = min + hash % (max - min + 1);
            } else {
                from = min + hash % Math.min(step, max - min + 1);
                to = max;
            }
        } else if (item.equals("*")) {
            from = RANGES[field][0];
            to = RANGES[field][1];
        } else {
            String[] range = item.split("-");
            from = Integer.parseInt(range[0]);
            to = range.length > 1 ? Integer.parseInt(range[1]) : slash >= 0 ? RANGES[field][1] : from;
        }
        if (from < RANGES[field][0] || to > RANGES[field][1] || from > to || step < 1) {
            throw new IllegalArgumentException("Invalid cron field: " + item);
        }
        for (int v = from; v <= to; v += step) bits[field].set(v);
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    /** Whether the minute of the given time matches this line. */
    public boolean check(Calendar cal) {
        for (int i = 0; i < 5; i++) {
            int v = cal.get(FIELDS[i]);
            if (i == 3) v += 1;
            if (i == 4) v -= 1;
            if (!bits[i].get(v)) return false;
        }
        return true;
    }

    /** The first matching minute at or after the given time (which is changed and returned). */
    public Calendar ceil(Calendar cal) {
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < 60 * 24 * 366 * 5; i++) {
            if (check(cal)) return cal;
            cal.add(Calendar.MINUTE, 1);
        }
        throw new IllegalStateException("No time matches " + spec);
    }

    @Override
    public String toString() {
        return spec;
    }
}

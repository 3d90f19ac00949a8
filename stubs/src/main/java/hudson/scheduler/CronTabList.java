// Stand-in for Jenkins core's hudson.scheduler.CronTabList: the crontab lines of a trigger
// (comments, blank lines and a leading TZ=zone line allowed).
package hudson.scheduler;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public final class CronTabList {
    private final Vector<CronTab> tabs;

    public CronTabList(Vector<CronTab> tabs) {
        this.tabs = tabs;
    }

    public boolean check(Calendar cal) {
        for (CronTab tab : tabs) {
            Calendar local = cal;
            if (tab.getTimeZone() != null) {
                local = Calendar.getInstance(tab.getTimeZone());
                local.setTimeInMillis(cal.getTimeInMillis());
            }
            if (tab.check(local)) return true;
        }
        return false;
    }

    public static CronTabList create(String format, String hashSeed) {
        Vector<CronTab> tabs = new Vector<>();
        TimeZone zone = null;
        for (String line : format.split("\\r?\\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("TZ=")) {
                // An unknown zone ID silently gives GMT, and a TZ= line counts on any line;
                // Jenkins rejects both.
                zone = TimeZone.getTimeZone(line.substring(3).trim());
                continue;
            }
            tabs.add(new CronTab(line, hashSeed, zone));
        }
        return new CronTabList(tabs);
    }
}

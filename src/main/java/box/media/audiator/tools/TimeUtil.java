/*
 * Converts between millisecond durations, display text, and whole percentages of playback, all at
 * whole-second precision.
 */
package box.media.audiator.tools;

public class TimeUtil
{
    /**
     * For 3725000 ms, hours=1, minutes=2 and seconds=5, giving "1:2:05"; only seconds are
     * zero-padded, and the hours part appears only when it is nonzero, so 65000 gives "1:05".
     */
    public String formatDuration(long duration) {
        long hours = duration / 3600000;
        long minutes = (duration - hours * 60 * 60 * 1000) / (1000 * 60);
        long seconds = (duration - hours * 60 * 60 * 1000 - 60 * 1000 * minutes) / 1000;

        String textH = "";
        if (hours > 0) textH = String.valueOf(hours) + ":";
        String textM = String.valueOf(minutes);
        String textS = String.valueOf(seconds);
        if (seconds < 10) textS = "0" + textS;
        return textH + textM + ":" + textS;
    }

    /**
     * Both times are cut to whole seconds first, so 30500 of 120000 gives 30/120 = 25. A duration
     * under 1000 ms makes durSec 0, and the cast then turns Infinity into Integer.MAX_VALUE and
     * NaN into 0.
     */
    public int percentOf(long curTime, long duration) {
        int curSec = (int) (curTime / 1000);
        int durSec = (int) (duration / 1000);
        double pc = (1.0 * curSec / durSec) * 100;
        return (int) pc;
    }

    /**
     * For 25 percent of 125000 ms: 125 s × 0.25 = 31.25, which truncates to 31 and returns 31000,
     * always a whole second.
     */
    public int applyPercent(int percent, int duration) {
        int d = (int) ((duration / 1000) * (percent / 100.0));
        d = d * 1000;
        return d;
    }

}

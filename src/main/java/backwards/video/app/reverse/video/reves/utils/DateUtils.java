/*
 * Turns millisecond counts into text: a clock-style HH:mm:ss string, whole seconds, and an
 * hours:minutes:seconds.milliseconds string.
 */
package backwards.video.app.reverse.video.reves.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    public static String toFormatedString(Number value) {
        // A duration, so 24-hour fields in UTC: 5000 gives "00:00:05" in any time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formatedText = sdf.format(new Date(value.longValue()));
        // Values of a day or more wrap around: 90,000,000 ms (25 hours) gives "01:00:00".
        if (formatedText.length() >= 8) {
            formatedText = formatedText.substring(0, 8);
        } else {
            formatedText += "0";
        }
        return formatedText;
    }

    public static String toSeconds(Number value) {
        // Integer division truncates, so 1999 gives "1".
        int seconds = (int) (value.longValue() / 1000);
        return String.valueOf(seconds);
    }

    public static String getHumanTimeFormatFromMilliseconds(Number millisecondS) {

//        1 hour = 1 x 3600 x 1000
//        1 minute = 1 x 60 x 1000
//        1 second = 1 x 1000
        long milliseconds = millisecondS.longValue();
        // in milliseconds
        int finalMiliseconds = (int) milliseconds % 1000;
        String fill = "000";
        // Left-pads to three digits: 5 gives "005" and 45 gives "045".
        String finalMilisecondsString = fill.substring(String.valueOf(finalMiliseconds).length()) + String.valueOf(finalMiliseconds);
        String finalString;
        if (milliseconds >= 1000) {
            // Only the milliseconds are padded, and hours wrap at 24: 3,723,045 ms gives
            // "1:2:3.045".
            int seconds = (int) (milliseconds / 1000) % 60;
            int minutes = (int) ((milliseconds / (1000 * 60)) % 60);
            int hours = (int) ((milliseconds / (1000 * 60 * 60)) % 24);
            finalString = String.format("%d:%d:%d.%s", hours, minutes, seconds, finalMilisecondsString);
        } else {
            // Below one second every unit is zero, so 250 gives "0:0:0.250".
            finalString = String.format("%d:%d:%d.%s", 0, 0, 0, finalMilisecondsString);

        }

        return finalString;
    }
}

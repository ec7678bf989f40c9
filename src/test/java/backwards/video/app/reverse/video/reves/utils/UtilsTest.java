/*
 * Robolectric tests for the utils package: a preference that outlives its object, time texts,
 * listing, sizing and deleting reverse video files, and renaming frame images into reverse order
 * in the temp folder.
 */
package backwards.video.app.reverse.video.reves.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static File write(String folder, String name, String text) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private static String read(String folder, String name) throws Exception {
        return new String(Files.readAllBytes(new File(folder, name).toPath()));
    }

    @Test
    public void interstitialCountIsZeroUntilStoredAndOutlivesItsInstance() {
        // A fresh install gives 0, and a value set through one instance is read back through
        // another, so it is stored rather than held in the object.
        assertEquals(0, new AppPreferences(RuntimeEnvironment.getApplication()).getInterstitialCount());
        new AppPreferences(RuntimeEnvironment.getApplication()).setInterstitialCount(7);
        assertEquals(7, new AppPreferences(RuntimeEnvironment.getApplication()).getInterstitialCount());
    }

    @Test
    public void timeTexts() {
        // 3723045 ms is 1 h, 2 min, 3 s and 45 ms; hours, minutes and seconds are unpadded, while
        // milliseconds take three digits.
        assertEquals("1:2:3.045", DateUtils.getHumanTimeFormatFromMilliseconds(3723045));
        assertEquals("0:0:0.999", DateUtils.getHumanTimeFormatFromMilliseconds(999));
        // 1999 ms gives 1, so partial seconds are cut, not rounded.
        assertEquals("1", DateUtils.toSeconds(1999));
        TimeZone zone = TimeZone.getDefault();
        // Under a zone two hours off GMT the text still matches the duration, so the zone must not
        // shift it; the finally restores the default for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            assertEquals("01:02:03", DateUtils.toFormatedString(3723000));
            assertEquals("00:00:05", DateUtils.toFormatedString(5000));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void listsSizesAndDeletesTheReverseVideoFiles() throws Exception {
        String folder = FileUtils.getReverseVideoFolderPath();
        File video = write(folder, "reverse_1.mp4", "1234");
        // The subfolder must stay out of the listing, and a folder's size reads 0 B.
        new File(folder, "sub").mkdir();
        assertEquals(Arrays.asList(video), Arrays.asList(FileUtils.getFiles()));
        assertEquals("4 B", FileUtils.getFileSize(video));
        assertEquals("0 B", FileUtils.getFileSize(new File(folder, "sub")));
        assertEquals("1023 B", FileUtils.getSize(1023));
        // 1536 / 1024 = 1.5 KB, while 1023 is under one kilobyte and stays in bytes.
        assertEquals("1.5 KB", FileUtils.getSize(1536));
        assertTrue(FileUtils.deleteFile(video.getPath()));
        assertFalse(FileUtils.deleteFile(video.getPath()));
    }

    @Test
    public void framesAreConcatenatedAndRenamedInReverseNameOrder() throws Exception {
        String frames = FileUtils.getReverseVideoTempFolderPath();
        for (int i = 1; i <= 30; i++) {
            write(frames, String.format("%06d.jpg", i), "frame" + i);
        }
        assertEquals(30 * 6 + 21, FileUtils.getConcatVideoFrameFiles().length());

        // Six-digit names become seven-digit names in reverse order: 000001.jpg, holding frame1,
        // ends up as 0000030.jpg.
        assertTrue(FileUtils.inverseVideoFrameFiles());
        for (int i = 1; i <= 30; i++) {
            assertEquals("frame" + (31 - i), read(frames, String.format("%07d.jpg", i)));
        }
        // Names already in the seven-digit numbering: a second reversal gives the first order back.
        assertTrue(FileUtils.inverseVideoFrameFiles());
        for (int i = 1; i <= 30; i++) {
            assertEquals("frame" + i, read(frames, String.format("%07d.jpg", i)));
        }
        FileUtils.cleanTempFolder();
        assertFalse(new File(frames).getParentFile().exists());

        // With the folder path asked for again but no frames in it, inversion reports false, and
        // the temp folder's parent is still absent afterwards.
        FileUtils.getReverseVideoTempFolderPath();
        assertFalse(FileUtils.inverseVideoFrameFiles());
        assertFalse(new File(frames).getParentFile().exists());
    }
}

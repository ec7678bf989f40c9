package backwards.video.app.reverse.video.reves.utils;

import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {
    /**
     * Returns only the regular files in the ReverseVideo folder, or an empty array if the folder
     * is missing or unreadable.
     */
    public static File[] getFiles() {
        List<File> result = new ArrayList<File>();

        File reverseVideoFolder = getReverseVideoFolder();
        File[] files = reverseVideoFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) { return !filename.equals(AppConstants.EXTENSION_NO_MEDIA); }
        });
        // listFiles returns null when the folder does not exist or cannot be read.
        if (files == null) {
            files = new File[0];
        }
        for (File f : files) {
            if (f.isFile()) {
                result.add(f);
            }
        }

        // Convert to array
        File[] res = new File[result.size()];
        for (int i = 0; i < result.size(); i++) {
            res[i] = result.get(i);
        }

        return res;
    }

    /**
     * Creates the folder on first use. A mkdirs failure is ignored and the path is returned
     * anyway.
     */
    public static String getReverseVideoFolderPath() {
        File folder = new File(Environment.getExternalStorageDirectory().toString() + "/ReverseVideo");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath();
    }


    @NonNull
    public static String getAudioFullPath(String origin) {
        // Builds a path under temp; it does not create the temp folder.
        return new StringBuilder(getReverseVideoFolderPath()).append("/temp/").append(origin).toString();
    }


    public static String getReverseVideoTempFolderPath() {
        File folder = new File(getReverseVideoFolderPath() + "/temp/frame/");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath();
    }


    /**
     * Renames the .jpg frames in temp/frame to reverse their numbering and returns true, or false
     * when a frame cannot be renamed. With no frames it removes the whole temp folder and returns
     * false.
     */
    public static boolean inverseVideoFrameFiles() {
        boolean result = false;
        try {
            File reverseVideoFolder = new File(getReverseVideoTempFolderPath());
            File[] files = reverseVideoFolder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) { return filename.endsWith(".jpg"); }
            });
            if (files != null && files.length == 0) {
                FileUtils.cleanTempFolder();
            }else{
                // listFiles order is not name order. With 3 frames, the first file in name order
                // becomes 0000003.jpg and the third becomes 0000001.jpg.
                Arrays.sort(files);
                // Each frame first takes a .tmp name, so that no rename below overwrites a frame
                // that has not moved yet, as 0000001.jpg -> 0000003.jpg would.
                for (File f : files) {
                    if (f.isFile()) {
                        f.renameTo(new File(f.getPath() + ".tmp"));
                    }
                }
                int lastFrameNumber = files.length;
                for (File f : files) {
                    File moved = new File(f.getPath() + ".tmp");
                    if (moved.isFile()) {
                        // /path/ 0000009.jpg
                        // /path/ 0000008.jpg
                        // /path/ 0000007.jpg
                        // rename last -> first; a frame that does not move fails the whole step
                        if (!moved.renameTo(new File(getReverseVideoTempFolderPath() + File.separator +
                                resolveSevenDigitNameFromInteger(lastFrameNumber)))) {
                            return false;
                        }
                        lastFrameNumber = lastFrameNumber -1;
                    }
                }

                result=true;
            }

        }catch (Exception e){}
        return result;
    }

    /**
     * Pads to seven digits: 42 gives "0000042.jpg". Numbers above seven digits keep only their
     * last seven.
     */
    public static String resolveSevenDigitNameFromInteger(int frame) {
        String base = "0000000" + frame;
        return base.substring(base.length() - 7) + ".jpg";
    }

    /**
     * Joins every .jpg frame, in listFiles order, into temp/resultFile, replacing any earlier
     * result, and returns that file.
     */
    public static File getConcatVideoFrameFiles() {

        List<File> result = new ArrayList<File>();

        File reverseVideoFolder = new File(getReverseVideoTempFolderPath());
        File[] files = reverseVideoFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) { return filename.endsWith(".jpg"); }
        });
        if (files == null) {
            files = new File[0];
        }
        for (File f : files) {
            if (f.isFile()) {
                result.add(f);
            }
        }


        File f2 = new File(new StringBuilder(getReverseVideoFolderPath()).append("/temp/resultFile").toString());

        // delete old file , if exist
        if (f2.exists()) {
            // Deleted first so appending starts from an empty file instead of adding to the
            // previous run.
            f2.delete();
        }

        if (!f2.exists()) {
            try {
                f2.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // Append every frame file to the result file
        for (int i = 0; i < result.size(); i++) {
            append(result.get(i), f2);
        }

        return f2;
    }


    public static File getReverseVideoFolder() {
        return new File(Environment.getExternalStorageDirectory()
                + File.separator + "ReverseVideo");
    }

    public static String getFileSize(File file) {
        // Directories report 0 B.
        return getSize(file.isDirectory() ? 0 : file.length());
    }

    /**
     * Uses 1024-based units with one decimal: 1536 gives "1.5 KB" and 1048576 gives "1.0 MB".
     * Values below 1024 print as plain bytes. The decimal separator follows the default locale.
     */
    public static String getSize(long bytes) {
        String result;
        if (bytes < 1024) {
            result = bytes + " B";
        } else {
            // exp is the power of 1024, so charAt(exp-1) picks K for 1, M for 2 and so on.
            int exp = (int) (Math.log(bytes) / Math.log(1024));
            String pre = "" + "KMGTPE".charAt(exp-1);
            result = String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
        }
        return result;
    }

    public static boolean deleteFile(String path) {
        File fdelete = new File(path);
        if (fdelete.exists()) {
            return fdelete.delete();
        }
        return false;
    }

    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        // Children are removed first because a directory must be empty before it can be deleted.
        fileOrDirectory.delete();
    }

    public static void cleanTempFolder() {
        // Removes temp and everything below it, including the frame folder and resultFile.
        File target = new File(new StringBuilder(getReverseVideoFolderPath()).append("/temp").toString());
        deleteRecursive(target);
    }

    private static void append(File src, File dst) {
        // Opened in append mode, so each frame is added to the end of dst. Both streams close
        // whether or not the copy fails.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst, true)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}

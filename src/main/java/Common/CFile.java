/*
 * File-system helpers for the photo folders: listing, searching, moving, reading, writing and
 * deleting files. Failures are logged through CLog instead of being thrown. Listings and searches
 * come back as DefaultListModel lists in path order. Whether a file counts as an image or a video
 * comes from CSource.getContentType, which judges by extension.
 */
package Common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.stream.Stream;

import javax.swing.DefaultListModel;

public class CFile {

    private static final Random random = new Random();

    // today's photo folder, e.g. 2026-12-10
    public static String currentDateFolder() {
        // A fresh formatter on each call avoids sharing SimpleDateFormat, which is not
        // thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    // the photos and videos below folder whose names hold any of the comma-separated codes,
    // as paths relative to folder
    public static DefaultListModel<String> searchFolder(String folder, String codes) {
        DefaultListModel<String> found = new DefaultListModel<String>();
        Path base = Paths.get(folder);
        // A missing folder yields an empty list, not an exception.
        if (!Files.isDirectory(base)) {
            return found;
        }
        String[] codelist = codes.split(",");
        try (Stream<Path> files = Files.walk(base)) {
            // sorted() orders the whole walk by path. The try-with-resources closes the directory
            // handles the walk holds open.
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                String name = file.getFileName().toString();
                // Blank codes are skipped, so "A12, ,B7" matches names containing A12 or B7. A
                // name matching several codes is still added only once.
                if (isMedia(name) && Arrays.stream(codelist).anyMatch(code -> code.trim().length() > 0 && name.contains(code.trim()))) {
                    // Example: base/day1/A12_001.jpg is listed as day1/A12_001.jpg, with '/' on
                    // every platform.
                    found.addElement(base.relativize(file).toString().replace(File.separatorChar, '/'));
                }
            });
        } catch (IOException e) {
            CLog.logStackTrace(e);
        }
        return found;
    }

    private static boolean isMedia(String name) {
        String type = CSource.getContentType(name);
        return type.startsWith("image/") || type.startsWith("video/");
    }

    public static void moveFile(String from, String to) {
        try {
            // The target's parent folders are created first. No replace option is given, so a move
            // onto an existing file fails and is logged.
            Files.createDirectories(Paths.get(to).toAbsolutePath().getParent());
            Files.move(Paths.get(from), Paths.get(to));
        } catch (IOException e) {
            CLog.logStackTrace(e);
        }
    }

    // whether path lies inside folder
    public static boolean inFolder(String folder, String path) {
        // Both sides are made absolute and normalized, so folder/../x does not count as inside.
        // Path.startsWith compares whole segments, so /a/bc is not inside /a/b.
        return Paths.get(path).toAbsolutePath().normalize().startsWith(Paths.get(folder).toAbsolutePath().normalize());
    }

    public static int getRandomNumber() {
        // nextInt gives 0 to 899999999, so the result always has nine digits: 100000000 to
        // 999999999.
        return 100000000 + random.nextInt(900000000);
    }

    // names of the images in folder
    public static DefaultListModel<String> getFolderImages(String folder) {
        DefaultListModel<String> images = new DefaultListModel<String>();
        for (File file : listFiles(folder)) {
            if (CSource.getContentType(file.getName()).startsWith("image/")) {
                images.addElement(file.getName());
            }
        }
        return images;
    }

    // full paths of the files in folder
    public static DefaultListModel<String> getFolderContents(String folder) {
        DefaultListModel<String> contents = new DefaultListModel<String>();
        for (File file : listFiles(folder)) {
            contents.addElement(file.getPath());
        }
        return contents;
    }

    private static File[] listFiles(String folder) {
        // Only regular files directly in folder are listed. listFiles returns null for a missing
        // or unreadable folder, and that becomes an empty array.
        File[] files = new File(folder).listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    public static String getFileContents(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            CLog.logStackTrace(e);
            // An unreadable file gives "", the same as an empty file.
            return "";
        }
    }

    public static void deleteFolderContents(String folder) {
        for (File file : listFiles(folder)) {
            // Subfolders are left alone, and a failed delete is ignored.
            file.delete();
        }
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    public static void writeToFile(String data, String path) {
        try {
            // Missing parent folders are created, and an existing file is overwritten.
            Files.createDirectories(Paths.get(path).toAbsolutePath().getParent());
            Files.write(Paths.get(path), data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            CLog.logStackTrace(e);
        }
    }

    // an edited photo keeps its original beside it as NAME.original
    public static boolean hasOriginal(String path) {
        return new File(path + ".original").exists();
    }
}

/*
 * The offline copies of video lessons, kept in the private offline-video-cache folder. A download
 * is written to video-ID.part and renamed to video-ID.EXT (EXT from the stream URL) only when it
 * is complete, so findCachedFile never sees a partial file. makeRoom keeps the folder under
 * MAX_CACHE_BYTES and the storage above MIN_FREE_BYTES by deleting the least recently played
 * copies, never the file being written.
 */
package com.lorderix.app;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class VideoCache {
    private static final long MAX_CACHE_BYTES = 2L * 1024L * 1024L * 1024L;
    private static final long MIN_FREE_BYTES = 50L * 1024L * 1024L;
    private static final String TEMPORARY_SUFFIX = ".part";

    private VideoCache() {
    }

    private static File directory(Context context) {
        return new File(context.getFilesDir(), "offline-video-cache");
    }

    /** The complete saved copy of this video, whatever its extension, or null. */
    static File findCachedFile(Context context, int videoId) {
        File[] files = directory(context).listFiles();
        if (files == null) {
            return null;
        }
        String prefix = "video-" + videoId + ".";
        for (File file : files) {
            if (file.getName().startsWith(prefix) && !file.getName().endsWith(TEMPORARY_SUFFIX)
                    && file.isFile() && file.length() > 0) {
                return file;
            }
        }
        return null;
    }

    static File temporaryFile(Context context, int videoId) {
        return new File(directory(context), "video-" + videoId + TEMPORARY_SUFFIX);
    }

    /** The final name; the extension follows the stream URL's path and is "mp4" otherwise. */
    static File cachedFile(Context context, int videoId, String streamUrl) {
        String path = streamUrl == null ? null : Uri.parse(streamUrl).getLastPathSegment();
        String extension = "mp4";
        int dot = path == null ? -1 : path.lastIndexOf('.');
        if (dot >= 0 && path.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            extension = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        }
        return new File(directory(context), "video-" + videoId + "." + extension);
    }

    /**
     * Deletes the least recently played other copies until the folder, with the file being
     * written, fits MAX_CACHE_BYTES and the storage keeps MIN_FREE_BYTES; false if it still does
     * not.
     */
    static boolean makeRoom(Context context, File writing) {
        File folder = directory(context);
        File[] files = folder.listFiles();
        List<File> others = new ArrayList<>();
        long total = writing.length();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && !file.equals(writing)) {
                    others.add(file);
                    total += file.length();
                }
            }
        }
        others.sort(Comparator.comparingLong(File::lastModified));
        for (File oldest : others) {
            if (total <= MAX_CACHE_BYTES && folder.getUsableSpace() >= MIN_FREE_BYTES) {
                return true;
            }
            long length = oldest.length();
            if (oldest.delete()) {
                total -= length;
            }
        }
        return total <= MAX_CACHE_BYTES && folder.getUsableSpace() >= MIN_FREE_BYTES;
    }
}

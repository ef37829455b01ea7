/*
 * Checks how the on-disk video cache names files, finds them and deletes them to make room. The
 * file helper creates sparse files, so gigabyte sizes use no disk space. Files are created
 * directly at the paths VideoCache reports, and their last-modified times stand for when each copy
 * was last played.
 */
package com.lorderix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class VideoCacheTest {
    private static final long GIB = 1024L * 1024L * 1024L;
    private final Context context = RuntimeEnvironment.getApplication();

    /** A sparse file: its length counts without using the disk. */
    private static File file(File file, long length, long modified) throws IOException {
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
        // The time is set after setLength, since resizing the file changes its modification time.
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void theSavedCopyIsFoundUnderTheNameItWasGivenButNeverWhilePartial() throws IOException {
        // The extension comes from the URL path in lower case, with the query dropped; a path
        // without an extension gives mp4.
        File named = VideoCache.cachedFile(context, 5, "http://127.0.0.1:8089/media/video/5.WebM?token=abc");
        assertEquals("video-5.webm", named.getName());
        assertEquals("video-6.mp4", VideoCache.cachedFile(context, 6, "https://cdn.example/stream/6").getName());

        // A temporary file for the same id is not a saved copy.
        file(VideoCache.temporaryFile(context, 5), 10, 1000);
        assertNull(VideoCache.findCachedFile(context, 5));
        file(named, 0, 1000);
        assertNull("an empty file is no copy", VideoCache.findCachedFile(context, 5));
        file(named, 10, 1000);
        assertEquals(named, VideoCache.findCachedFile(context, 5));
        // Id 55 begins with the same digit as 5, and the lookup must still return video-5.
        file(VideoCache.cachedFile(context, 55, null), 10, 1000);
        assertEquals(named, VideoCache.findCachedFile(context, 5));
    }

    @Test
    public void makingRoomDeletesTheLeastRecentlyPlayedOthersOnly() throws IOException {
        File oldest = file(VideoCache.cachedFile(context, 1, null), GIB, 1000);
        File recent = file(VideoCache.cachedFile(context, 2, null), GIB / 2, 5000);
        File writing = file(VideoCache.temporaryFile(context, 3), GIB, 9000);
        // The sizes are 1 GiB for the oldest copy, half a GiB for the recent one and 1 GiB being
        // written. With those, only the oldest may go, so these checks hold only if the room
        // allowed is at least 1.5 GiB and under 2.5 GiB.
        assertTrue(VideoCache.makeRoom(context, writing));
        assertFalse(oldest.exists());
        assertTrue(recent.exists());

        file(writing, 3 * GIB, 9000);
        // When the file is too large even alone, makeRoom returns false after deleting the other
        // copies, yet it keeps the file being written.
        assertFalse("too large even alone", VideoCache.makeRoom(context, writing));
        assertFalse(recent.exists());
        assertTrue(writing.exists());
    }
}

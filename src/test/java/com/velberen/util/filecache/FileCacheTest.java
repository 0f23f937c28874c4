/*
 * JUnit tests of FileCache over files in a temporary folder: rereading a file whose modification
 * time moved forward, and a read file later dropping out of the date checker.
 */
package com.velberen.util.filecache;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCacheTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reloadedFileKeepsTheCountSoOthersStay() throws Exception {
        FileCache cache = new FileCache(0, 100, 60000);
        File a = tmp.newFile("a"), b = tmp.newFile("b");
        Files.write(a.toPath(), new byte[40]);
        Files.write(b.toPath(), new byte[40]);
        cache.getFileDataBytes(a.getPath());
        cache.getFileDataBytes(b.getPath());
        for (int i = 1; i <= 3; i++) {
            // Each pass moves the time 10 seconds later, so every reread sees a newer file than
            // the last.
            a.setLastModified(a.lastModified() + 10000);
            assertEquals(40, cache.getFileDataBytes(a.getPath()).length);
        }
        assertEquals(2, cache.size());
        cache.destroy();
    }

    @Test
    public void unreadFileLeavesTheDateChecker() throws Exception {
        FileCache cache = new FileCache(20, 100, 100);
        cache.getFileDataBytes(tmp.newFile("a").getPath());
        // Polls every 20 ms, at most 100 times (about 2 seconds), stopping early once the checker
        // is empty.
        for (int i = 0; i < 100 && cache.getDateChecker().size() > 0; i++) Thread.sleep(20);
        assertEquals(0, cache.getDateChecker().size());
        cache.destroy();
    }
}

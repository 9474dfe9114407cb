/*
 * Tests ZipUtils' two unzip paths against zips built on the fly by zip(), where each file entry
 * holds its own name plus a space, 500 times, so its expected content can be rebuilt from the
 * name. The multithreaded test checks every file's content, one progress report per entry ending
 * at 100, and that no new thread outlives the call. The single-thread test checks nested folders
 * that have no entries of their own and that the zip is closed. The failure test covers a file
 * that is not a zip and an entry that climbs out with "../".
 */
package com.dravaren.vtbrsdk.download;

import com.solvevex.huiben.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A zip of the given entries; a name ending in "/" is a folder entry, the others hold their own name. */
    private File zip(String... names) throws IOException {
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    // Each entry gets 500 copies of its name and a space; "e.mp3" becomes 3000
                    // bytes.
                    out.write((name + " ").repeat(500).getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        return zip;
    }

    private static String read(File folder, String name) throws IOException {
        return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void unzipsFoldersAndFilesOnSeveralThreadsReportingProgress() throws Exception {
        // Mixes an explicit folder entry, folders that appear only inside file paths, non-ASCII
        // names and top-level files.
        String[] entries = {"1001/", "1001/audio_config.json", "1001/p1/a.mp3", "1001/p1/b.mp3", "1001/p2/deep/c.mp3", "1001/页/图.mp3", "e.mp3", "f.mp3"};
        File out = new File(tmp.getRoot(), "out");
        List<Integer> progress = new CopyOnWriteArrayList<>();
        // This is a snapshot of the live threads, so the last check can require every thread the
        // unzip started to have ended.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        new ZipUtils().unzipMultiThread(zip(entries).getPath(), out.getPath(), progress::add);
        // The loop starts at 1 because entries[0] is a folder entry with no content to read back.
        for (int i = 1; i < entries.length; i++) {
            assertEquals((entries[i] + " ").repeat(500), read(out, entries[i]));
        }
        // one report per entry; a worker reports after it has counted down, so the last may come after the return
        TestSupport.waitFor("a report per entry", 10000, () -> progress.size() == entries.length);
        // The final report is 100, so the last entry counted completes the unzip.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // containsAll passes once the live set is a subset of the snapshot; it keeps failing only
        // while a thread created during the test is still alive.
        TestSupport.waitFor("the unzip threads end", 10000, () -> before.containsAll(Thread.getAllStackTraces().keySet()));
    }

    @Test
    public void unzipsOnOneThreadIntoFoldersWithoutEntriesAndClosesTheZip() throws Exception {
        File zip = zip("1001/p1/a.mp3", "d.mp3");
        File out = new File(tmp.getRoot(), "out");
        ZipUtils.unzipSingleThread(zip.getPath(), out.getPath(), null);
        // /proc/self/fd lists the process's open descriptors as links, and no canonical target may
        // equal the zip. This check depends on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(zip.getCanonicalPath(), fd.getCanonicalPath());
        }
        assertEquals("1001/p1/a.mp3 ".repeat(500), read(out, "1001/p1/a.mp3"));
    }

    @Test
    public void aBrokenZipOrAnEntryOutsideTheFolderFails() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        File broken = tmp.newFile();
        Files.write(broken.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        // Both unzip paths must raise IOException for a file that is not a zip.
        assertThrows(IOException.class, () -> new ZipUtils().unzipMultiThread(broken.getPath(), out.getPath(), null));
        assertThrows(IOException.class, () -> ZipUtils.unzipSingleThread(broken.getPath(), out.getPath(), null));
        // The entry ../evil.mp3 would land beside the out folder, in the temporary root.
        File escaping = zip("ok.mp3", "../evil.mp3");
        assertThrows(IOException.class, () -> new ZipUtils().unzipMultiThread(escaping.getPath(), out.getPath(), null));
        // The valid entry placed before the escaping one must not be written either.
        assertFalse(new File(tmp.getRoot(), "evil.mp3").exists());
        assertFalse(new File(out, "ok.mp3").exists());
    }
}

/*
 * Unit tests for util classes that run without a server. They cover MultiValueProperties as read
 * and printed by its main and as stored with repeated keys, and ParsingUtil macro replacement.
 * They also check that FileUtils.mkdirs accepts an absolute path and that JarUtils.ExtractJar
 * leaves no open handle on the archive.
 */
package com.velberen.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilToolsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void multiValuePropertiesMainPrintsThroughItselfAndProperties() throws Exception {
        File f = File.createTempFile("mvp", ".properties");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) {
            // In "k a b" the first space separates key and value, so the value is "a b". In the
            // file, the dir value is written as two backslashes, which the properties syntax reads
            // as one.
            w.write("# first\nurl=http://host:80/x\nk a b\nk=second\ndir=C:\\\\\nnext=1\n");
        }
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is redirected to capture main's output and is restored in finally, even if
        // main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            MultiValueProperties.main(new String[] {f.getPath()});
        } finally {
            System.setOut(old);
        }
        // main prints two parts separated by a dash line: first its own output, then output
        // holding one value per key, which is why only k=second is checked there.
        String[] parts = buf.toString().split("-------");
        // every value stays under its key, the second k value included
        String mine = parts[0].replace("\r", "");
        // The expected output keeps the comment and the file's order, escapes colons as "\:",
        // escapes the space in a value as "\ ", and writes the backslash doubled.
        assertTrue(mine, mine.startsWith("# first\nurl=http\\://host\\:80/x\nk=a\\ b\nk=second\ndir=C\\:\\\\\nnext=1\n"));
        assertTrue(parts[1], parts[1].contains("url=http\\://host\\:80/x") && parts[1].contains("k=second"));
    }

    @Test
    public void putPropertyKeysAreStored() {
        MultiValueProperties p = new MultiValueProperties();
        p.putProperty("a", "1");
        p.putProperty("a", "2");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.store(out);
        // Both values of the repeated key are stored in insertion order.
        assertEquals("a=1\na=2\n", out.toString().replace("\r", ""));
    }

    @Test
    public void parsingUtilReplacesMacros() {
        Hashtable m = new Hashtable();
        m.put("name", "Alex");
        // %name% is replaced from the map and %% becomes one %. The second line shows a trailing
        // lone % left as it is.
        assertEquals("Alex paid 100%.", ParsingUtil.replaceMacros("%name% paid 100%%.", '%', m));
        assertEquals("Alex paid 100%", ParsingUtil.replaceMacros("%name% paid 100%", '%', m));
    }

    @Test
    public void mkdirsTakesAbsolutePathsAndExtractJarClosesTheArchive() throws Exception {
        File dir = tmp.getRoot();
        // The path is absolute, and every missing level is created.
        FileUtils.mkdirs(dir.getPath() + "/a/b");
        assertTrue(new File(dir, "a/b").isDirectory());
        File jar = new File(dir, "x.jar");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(jar))) {
            z.putNextEntry(new ZipEntry("d/f.txt"));
            z.write("hi".getBytes());
        }
        JarUtils.ExtractJar(jar.getPath(), dir.getPath() + "/a");
        assertEquals("hi", new String(Files.readAllBytes(new File(dir, "a/d/f.txt").toPath())));
        // /proc/self/fd lists this process's open descriptors. None of them may resolve to the
        // jar, which shows ExtractJar closed the archive.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(jar.getCanonicalPath(), fd.getCanonicalPath());
        }
    }
}

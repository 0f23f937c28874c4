/*
 * Unpacks every entry of a zip or jar file into a destination directory. ExtractJar reads entries
 * in sequence and hands each to ExtractFile, which resolves its path, rejects any that resolve
 * outside the destination, creates directories and copies file bytes from the shared stream. The
 * stream is closed in all cases, and an IOException on one entry stops extraction of the rest.
 */
package com.velberen.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JarUtils
{
    
    public static void ExtractJar(String aJarFileName, String aDestDir)
        throws IOException 
    {
        ZipInputStream zip = new ZipInputStream(
            new BufferedInputStream(
                new FileInputStream(aJarFileName)));
    
        try {
            while (true) {
                
                ZipEntry e = zip.getNextEntry();        
                if (e == null) return;
                
                // The destination's '/' separators are converted on every entry, so callers may
                // pass Unix-style paths on any platform.
                ExtractFile(zip, e, aDestDir.replace('/', File.separatorChar));
            }
        } finally {
            zip.close();
        }
            
    }

    private static void ExtractFile(ZipInputStream in, ZipEntry e, String aDestDirName)
    	throws IOException
    {
        String dest = aDestDirName + File.separator + e.getName().replace('/', File.separatorChar);
            
        // Directory entry names end in '/', so the converted path ends with a separator that is
        // dropped before building the File.
        if (dest.endsWith(File.separator)) {
            dest = dest.substring(0, dest.length()-1);
        }
        
        File f = new File(dest);

        // refuse entries that would land outside the destination directory
        String destRoot = new File(aDestDirName).getCanonicalPath() + File.separator;
        // Both sides end with a separator so a sibling such as /tmp/out2 cannot pass as a prefix
        // match for root /tmp/out; canonical paths resolve ".." segments first.
        if (!(f.getCanonicalPath() + File.separator).startsWith(destRoot)) {
            throw new IOException(dest + ": entry is outside the target directory");
        }
        
        // create directories for everything but files in the root dir
        if (e.isDirectory()) {
            // Fails when the directory is missing and cannot be made, or when the path exists but
            // is a plain file.
            if (!f.exists() && !f.mkdirs() || !f.isDirectory()) {
                throw new IOException(f + ": could not create directory");
            }
                
        } else {
            // Parent directories are created here as well, since a file entry can come without an
            // earlier entry for its directory.
            if (f.getParent() != null) {
                File d = new File(f.getParent());
                if (!d.exists() && !d.mkdirs() || !d.isDirectory()) {
                    throw new IOException(d + ": could not create directory");
                }
            }
            // extract file
            FileOutputStream ostream = new FileOutputStream(f);

            try {
                byte[] buf = new byte[512];
                while (true) {
                    // The stream yields only the current entry's bytes and returns -1 at its end,
                    // not at the end of the archive.
                    int n = in.read(buf, 0, buf.length);
                    if (n == -1) break;
                    ostream.write(buf, 0, n);
                }
                in.closeEntry();
            } finally {
                ostream.close();
            }
            
        }
    
    }

 }

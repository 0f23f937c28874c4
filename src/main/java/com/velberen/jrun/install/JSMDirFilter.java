package com.velberen.jrun.install;

import java.io.File;
import java.io.FilenameFilter;

/**
 * FilenameFilter that looks for the JSM directories within the installation
 * root
 */
public class JSMDirFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
        // Accepts only entries whose name starts with "jsm-" and that are directories under dir,
        // so a plain file with that prefix is skipped.
        if (name.indexOf("jsm-") == 0) {
            File entry = new File(dir.getPath() + File.separator + name);
            return (entry.isDirectory());
        }
        return false;
    }
}

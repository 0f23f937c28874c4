/*
 * Clones a server directory under a root into a new sibling directory and points the copy's
 * configuration at its new name. main takes the root, the source name and the destination name.
 * copyJSMDir rebuilds the source's directory tree under the destination and copies each file.
 * modifyPropsFiles then rewrites every .properties file in the copy, replacing the source name
 * inside each property value with the destination name. The recursive listers append paths to a
 * caller-supplied Vector, and each path starts with the scanned directory's path, which lets the
 * copy strip the source prefix. changePortNumbers separately rewrites three port settings in one
 * directory.
 */
package com.velberen.jrun.install;

import com.velberen.util.OrderedProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class JSMWizardHelper {

    /**
     * Walks depth first and adds each directory before descending into it, so a parent always
     * comes before its subdirectories in the list; regular files are skipped.
     */
    public static void listDirectories(File dir, Vector list) {
        String[] files = dir.list();
        for (int i=0; i<files.length; i++) {

            File added_dir = new File(dir + File.separator + files[i]);
            if (!added_dir.exists() || !added_dir.isDirectory())
                continue;
            list.addElement(added_dir.toString());
            listDirectories(added_dir, list);
        }
    }

    /**
     * Updates three files under rootDir/dirName/properties: admin.port in jsm.properties, and
     * endpoint.main.port in services/jcp/endpoint.properties and in
     * services/jws/endpoint.properties. The files are handled in that order, so an exception on a
     * later file leaves the earlier ones already saved with their new ports.
     */
    public static void changePortNumbers(String rootDir, String dirName, String servicePort,
                                         String jcpPortNum, String jwsPortNum)  throws Exception {

        String jsmPropertiesFile = rootDir + File.separator +  dirName + File.separator + "properties" + 
                                   File.separator + "jsm.properties";
        String jcpEndpointFile = rootDir + File.separator +  dirName + File.separator + "properties" + 
                                   File.separator +"services" + File.separator + "jcp" 
                                    + File.separator + "endpoint.properties";
        String jwsEndpointFile = rootDir + File.separator +  dirName + File.separator + "properties" + 
                                   File.separator+"services" + File.separator + "jws" 
                                    + File.separator + "endpoint.properties";

        // open jsm.properties
        OrderedProperties props = new OrderedProperties(); 
        // The file is fully loaded and closed before being reopened for output, because opening a
        // FileOutputStream truncates it.
        FileInputStream in = new FileInputStream(jsmPropertiesFile);
        props.load(in);
        in.close();

        // set new port number
        props.put("admin.port", servicePort);

        // save
        FileOutputStream out = new FileOutputStream(jsmPropertiesFile);
        props.save(out, null);
        out.close();

        // open jcp endpoint properties
        props = new OrderedProperties(); 
        in = new FileInputStream(jcpEndpointFile);
        props.load(in);
        in.close();

        // set new port number
        props.put("endpoint.main.port", jcpPortNum);

        // save
        out = new FileOutputStream(jcpEndpointFile);
        props.save(out, null);
        out.close();

        // open jws endpoint properties
        props = new OrderedProperties(); 
        in = new FileInputStream(jwsEndpointFile);
        props.load(in);
        in.close();

        // set new port number
        props.put("endpoint.main.port", jwsPortNum);

        // save
        out = new FileOutputStream(jwsEndpointFile);
        props.save(out, null);
        out.close();
    }

    /**
     * The counterpart of listDirectories: recurses into directories but adds only entries that
     * exist and are not directories.
     */
    public static void list(File dir, Vector list) {
        String[] files = dir.list();
        for (int i = 0; i < files.length; i++) {
            File entry = new File(dir + File.separator + files[i]);
            if (entry.exists() && entry.isDirectory()) {
                list(entry, list);
            } else {
                if (entry.exists())
                    list.addElement(entry.toString());
            }
        }
    }

    /**
     * Expects root, source name and destination name in that order; copying must come first
     * because the property rewrite works only on the destination. Any failure, including missing
     * arguments, is printed rather than rethrown.
     */
    public static void main(String args[]) {
        try {
            copyJSMDir(args[0], args[1], args[2]);
            modifyPropsFiles(args[0], args[1], args[2]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Example: text "xa", word "a", replaceWord "aa": index 1 matches the end branch, giving
     * "xaa"; from becomes 1 + 2 = 3, and the next search from 3 finds nothing, so "xaa" is
     * returned rather than growing forever.
     */
    public static String replaceJSMWord(String text, String word, String replaceWord) {
        // replace every occurrence of word with replaceWord
        int index;
        int from = 0;
        String result = text;
        String str = "";
        // continue searching after the inserted text so a replacement containing word is not matched again
        while ((index = result.indexOf(word, from)) != -1) {
            if (index == 0)
                str = replaceWord + result.substring(word.length());
            else if (index == result.length() - word.length())
                str = result.substring(0, index) + replaceWord;
            else
                str = result.substring(0, index) + replaceWord + result.substring(index + word.length());
            result = str;
            // Searching resumes just past the inserted text, so matches inside replaceWord are
            // never revisited.
            from = index + replaceWord.length();
        }
        return result;
    }

    /**
     * Overwrites any existing destination files but leaves extra files already in the destination
     * untouched.
     */
    public static void copyJSMDir(String rootDir, String srcJSMDirName, String destJSMDirName) throws Exception {

        File src_jsm_dir = new File(rootDir + File.separator + srcJSMDirName);
        File dest_jsm_dir = new File(rootDir + File.separator + destJSMDirName);
            
        if (!src_jsm_dir.isDirectory())
            throw new Exception(src_jsm_dir.toString() + " is not a directory.");
        // The check looks for lib/jrun.jar under rootDir itself, not inside the source directory.
        if (!new File(rootDir + File.separator + "lib" + File.separator + "jrun.jar").exists())
            throw new Exception(src_jsm_dir.toString() + " is not a valid JSM directory.");

        // create all directories in destination folder
        Vector directories = new Vector();
        JSMWizardHelper.listDirectories(src_jsm_dir, directories);

        for (int i=0; i<directories.size(); i++) {
            String dirname = (String)directories.elementAt(i);
            // Maps a source path onto the destination by cutting off the source prefix. With
            // source /r/a and entry /r/a/x/y, the remainder "/x/y" gives /r/b//x/y, which File
            // reduces to /r/b/x/y.
            File dir = new File(dest_jsm_dir.toString() + File.separator + 
                                dirname.substring(src_jsm_dir.toString().length()));
            if (!dir.exists())
                dir.mkdirs();
        }

        // copy all files into destination directory
        Vector filenames = new Vector();
        JSMWizardHelper.list(src_jsm_dir, filenames);

        // for each file copy contents
        for (int i=0; i<filenames.size(); i++) {
                
            String filename = (String)filenames.elementAt(i);
            File src_file = new File(filename);
            File dest_file = new File(dest_jsm_dir.toString() + File.separator + 
                                        filename.substring(src_jsm_dir.toString().length()));

            // Makes sure the file's parent exists even if the directory pass did not create it.
            File dest_parent = new File(dest_file.getParent());
            if (!dest_parent.exists())
                dest_parent.mkdirs();

            // copy to new file; an existing destination file is overwritten. Both files are closed
            // also when opening or writing the destination fails.
            try (BufferedInputStream  in  = new BufferedInputStream(new FileInputStream(src_file));
                 BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dest_file))) {
                // Copies one byte at a time; the buffered streams keep this from becoming one
                // system call per byte.
                int data;
                while ((data = in.read()) != -1)
                    out.write(data);
            }
        }
    }

    /**
     * srcJSMDirName is the search word, so any value containing that text is changed, not only
     * path values. Keys are left unchanged, and every properties file is rewritten even when no
     * value changed.
     */
    public static void modifyPropsFiles(String rootDir, String srcJSMDirName, String destJSMDirName) throws Exception {

        File dest_jsm_dir = new File(rootDir + File.separator + destJSMDirName);

        Vector filenames = new Vector();
        JSMWizardHelper.listPropertiesFiles(dest_jsm_dir, filenames);

        for (int i=0; i<filenames.size(); i++) {
            String filename = (String)filenames.elementAt(i);
            OrderedProperties props = new OrderedProperties(); 
            FileInputStream propsIn = new FileInputStream(filename);
            props.load(propsIn);
            propsIn.close();
        
            // replace values in properties file
            Enumeration keys = props.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String value = (String)props.get(key);
                // Only values of keys already present are replaced, so the set of keys being
                // enumerated stays the same.
                props.put(key, JSMWizardHelper.replaceJSMWord(value, srcJSMDirName, destJSMDirName));
            }

            FileOutputStream out = new FileOutputStream(filename);
            props.save(out, null);
            out.close();
        }
    }

    /**
     * The suffix test is case-sensitive and applies to the whole path string.
     */
    public static void listPropertiesFiles(File dir, Vector list) {
        String[] files = dir.list();
        for (int i = 0; i < files.length; i++) {
            File entry = new File(dir + File.separator + files[i]);
            if (entry.exists() && entry.isDirectory())
                listPropertiesFiles(entry, list);
            else
                if (entry.exists() && entry.toString().endsWith(".properties"))
                    list.addElement(entry.toString());
        }
    }
}

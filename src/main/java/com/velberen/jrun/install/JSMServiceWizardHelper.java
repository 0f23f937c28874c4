package com.velberen.jrun.install;

/**
 * Both commands pass the instance name without its 4-character "jsm-" prefix, e.g. jsm-default
 * becomes default, and wait for jsm.exe to exit.
 */
public class JSMServiceWizardHelper {
    // Install JSM as a Windows NT service
    public static void register(String jsm_exe, String jsm_dir, String jsm_path)
            throws Exception {
        // Remove before registering
        JSMServiceWizardHelper.remove(jsm_exe, jsm_dir);
        // Register JSM instance as a service
        Runtime.getRuntime().exec(
                new String[] { jsm_exe, "-i", jsm_dir.substring(4), jsm_path }).waitFor();
    }

    // Removes JSM as a Windows NT service
    public static void remove(String jsm_exe, String jsm_dir) throws Exception {
        // Remove JSM service
        Runtime.getRuntime().exec(
                new String[] { jsm_exe, "-r", jsm_dir.substring(4) }).waitFor();
    }
}

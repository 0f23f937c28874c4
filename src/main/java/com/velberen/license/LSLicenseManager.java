package com.velberen.license;

/**
 * A static wrapper class for the license manager, this class provides
 * encapsulation of the implementation details and exposes a very simple
 * interface.
 *
 */
public class LSLicenseManager {
    private static LicenseManager licenseManager = new LicenseManager();
    
    /**
     * Synchronized wrapper around the underlying license manager.
     *
     * @param productName - The name of the product to which the key belongs 
     * @param productMajor - The major number of the product 
     * @param productMinor - The minor number of the product 
     * @param licenseKey - The full string representation of the license
     * @returns A LicenseException object if an error was encountered in 
     * checking the license key, null otherwise
     */
    public static final synchronized LicenseException checkLicense(
        String productName, int productMajor, int productMinor, 
        String licenseKey)
    {
        return licenseManager.checkLicense(productName, productMajor, 
            productMinor, licenseKey);
    }
}

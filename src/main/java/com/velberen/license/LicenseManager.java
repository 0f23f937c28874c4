package com.velberen.license;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * This class is responsible for handling license keys.
 *
 * The hash part of a licence key is made of 2 segments that are computed
 * independently and then joined with a dash.  For a license to belong to
 * a uniquely identifiable product both segments must match the values
 * computed from the rest of the key.
 *
 */
public class LicenseManager {
    String companyName;
    long keyDate;
    int keyDays;
    String productName;
    int productMajor;
    int productMinor;
    String hashCode;

    /**
     * Parses a license key
     *
     * @param sLicense license key
     * @return part of the license string that is not the hash code (used
     * for verifying the hash codes)
     */
    public String parseKey(String sLicense) {
        StringTokenizer tok = new StringTokenizer(sLicense, "-");
        companyName = tok.nextToken();
        keyDate = Long.parseLong(tok.nextToken());
        keyDays = Integer.parseInt(tok.nextToken());
        productName = tok.nextToken();
        String nextToken = tok.nextToken();
        productMajor = Integer.parseInt(nextToken);
        nextToken = tok.nextToken();
        productMinor = Integer.parseInt(nextToken);
        hashCode = tok.nextToken() + "-" + tok.nextToken();

        return "" +
            ((keyDate/10000)+keyDays) +
            companyName +
            (keyDate*keyDays) +
            productName +
            ((productMajor*16)+((productMinor+1)*32)) +
            (keyDate/1000) +
            keyDays;
    }

    /**
     * Checks the contents of the license key to see whether or not it is
     * a valid key as well as whether or not it has expired
     *
     * @param productName - The name of the product this software is for
     * @param productMajor - The major numeric code of this product
     * @param productMinor - The minor numeric code of this product
     * @param licenseKey - The full string representation of the license key
     * @return LicenseException if the license is invalid or expired, null
     * otherwise
     */
    protected LicenseException checkLicense(String productName,
        int productMajor, int productMinor, String licenseKey)
    {
        return check(productName, productMajor, productMinor, licenseKey);
    }

    /**
     * Returns the time in milliseconds for a set of integers describing
     * a date plus a number of days
     *
     * @param year - The numeric representation of the year
     * @param month - The numeric representation of the month (January = 0)
     * @param date - The date in the month, first is 1
     * @param moreDays - The number of days to offset from date
     * @returns The resulting time in milliseconds
     */
    private long getDateMillis(int year, int month, int date, int moreDays) {
        if(year > 50 && year < 1000) {
            // 2 digit year in the 1900s
            year += 1900;
        }
    	else if(year <= 50) {
            // 2 digit year in the 2000s
            year += 2000;
        }
        return new GregorianCalendar(year, month, date, 0, 0, 0).
            getTime().getTime() + moreDays * 24L * 60L * 60L * 1000L;
    }

    /**
     * Generates a hashcode for the specified string
     *
     * @param sourceString - A String object to generate a hashcode for
     * @returns An integer that represents the hashcode of the given
     * string object
     */
    public int generateHash(String sourceString) {
        int i = 13;
        int len = sourceString.length();
        char c[] = new char[len];
        sourceString.getChars(0, len, c, 0);

        for (int j = len-1; j >= 0; j--)
            i = c[j] + i * 29;

        // absolute value
        if(i < 0) {
            i = -i;
        }
        return i;
    }

    /**
     * Checks for a valid key then, if found, it is checked to see if
     * the key date has expired yet
     *
     * @param productName - The name of the product to which the key belongs 
     * @param productMajor - The major number of the product 
     * @param productMinor - The minor number of the product 
     * @param licenseKey - The full string representation of the license
     * @returns A LicenseException object if an error was encountered in 
     * checking the license key, null otherwise
     */
    private final LicenseException check(String productName, int productMajor,
        int productMinor, String licenseKey)
    {
        try {
            String sourceString = parseKey(licenseKey);
            String sSrc1 = licenseKey.substring(0, sourceString.length()/2),
                sSrc2 = sourceString.substring(sSrc1.length());
            int iFinal1 = generateHash(sSrc1),
                iFinal2 = generateHash(sSrc2);
            String hashString = generateKey(iFinal2) + "-" + generateKey(iFinal1);
            String dateStr = "" + keyDate;
            int dateOffset = 6==dateStr.length()?0:8==dateStr.length()?2:0;
            Date date = new Date(getDateMillis(
                Integer.parseInt(dateStr.substring(0, 2+dateOffset)),
                Integer.parseInt(dateStr.substring(2+dateOffset, 4+dateOffset)) - 1,
                Integer.parseInt(dateStr.substring(4+dateOffset)),
                keyDays));
            if(!(hashString.equals(hashCode) &&
                this.productName.equals(productName) &&
                productMajor==this.productMajor &&
                productMinor==this.productMinor))
            {
                return new LicenseException(licenseKey + " is not a valid " +
                    "license key, make sure the license string was entered "+
                    "correctly.");
            }
            else if(keyDays > 0 && new Date().after(date)) {
                return new LicenseException(licenseKey + " has expired, " +
                    "please contact Example Vendor for a new key at " +
                    "http://www.vendor.example.");
            }
        } catch(Exception e) {
            System.err.println(e);
            return new LicenseException(licenseKey + " is not a valid " +
                "license key, make sure the license string was entered "+
                "correctly.");
        }
        return null;
    }

    /**
     * Handles key generation from a hashcode
     *
     * @param i - A integer representing the hashcode
     * @returns A String of hexadecimal digits built by folding the upper
     * and lower 16 bits of the hash code together
     */
    public String generateKey(int i) {
        return Integer.toString(((i >> 16) & 0xFFFF) ^ (i & 0xFFFF), 16);
    }
}

package com.velberen.license;

/**
 * An exception for notification of various error conditions during the
 * processing of a license.  All exceptions returned by the
 * LicenseManager are instances of LicenseException.
 *
 */
public class LicenseException extends Exception {
    /**
     * Constructs a license exception object with the specified detail
     * string.
     *
     * @param s - The error message
     */
    protected LicenseException(String s) {
        super(s);
    }
}

package com.velberen.jrun;

import java.net.URL;
import java.net.URLConnection;

/**
 * Abstract superclass for JRUN URL Connection classes.
 */
abstract class JRunURLConnection extends URLConnection {

    /*
     * Create a URL Connection.
     *
     * @param url  the URL to connect to
     */
    protected JRunURLConnection(URL url) {
        // Only stores the URL; no connection is opened here.
        super(url);
    }

}

package com.velberen.jrunnsapi2;

import com.velberen.jrun.JRunGeneric;

/**
 * This class is used when the JRun NSAPI module runs servlets
 * 	in process.
 */
public class JRunNSAPIDirect extends JRunGeneric {

    private static JRunNSAPIDirect jrunNSAPI;

    private static boolean destroyCalled = false;

    //===== JRun NSAPI Connection Wrapper ===============================

    public static int HandleConnection(JRunNSAPI httpApplet) {
        jrunNSAPI.handleConnection(new JRunNSAPIConnection(jrunNSAPI, httpApplet));
        return 0;
    }

    private JRunNSAPIDirect() {
    }

    public static void DestroyAll() {
        destroyCalled = true;
        jrunNSAPI.destroyAll();
    }

    public static boolean MapRequest(String uri, String prefix, String suffix) {
        String data[] = jrunNSAPI.mapRequest(uri, prefix, suffix);
        if(data[0].equals(uri)) {
            return false;
        }
        return true;
    }

    /**
     *	Initializes the engine from the given properties directory.
     */
    public static void Init(String propsDir) {
        jrunNSAPI = new JRunNSAPIDirect();
        jrunNSAPI.init(propsDir, false);
    }
}

/*
 * Wraps a JRunGeneric engine as a Service: init builds it from the properties directory under
 * service.rootdir, stop calls its destroyAll, and start does nothing.
 */
package com.velberen.jrun.service.jrunse;

import com.velberen.jrun.JRunGeneric;
import com.velberen.jrun.service.ConfigException;
import com.velberen.jrun.service.Service;

import java.io.File;
import java.util.Properties;

public class JRunSEService extends Service {

    public JRunSEService() {
    }

    JRunGeneric jrun = null;

    public JRunGeneric getJRun() { return jrun; }

    protected void doStartService() {
        
     }

    protected void doStopService() {
        jrun.destroyAll();
     }

    protected void init(Properties props) throws ConfigException {
        super.init(props);
        jrun = new JRunGeneric();
        // With service.rootdir "/srv/jrun" on a '/' platform this loads "/srv/jrun/properties".
        jrun.init(props.getProperty("service.rootdir")+File.separator+"properties", false);
    }
}

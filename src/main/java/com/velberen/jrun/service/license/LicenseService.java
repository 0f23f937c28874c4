/*
 * Service whose start and stop hooks do nothing; init only hands the properties to the base
 * Service.
 */
package com.velberen.jrun.service.license;

import com.velberen.jrun.service.ConfigException;
import com.velberen.jrun.service.Service;

import java.util.Properties;

public class LicenseService extends Service {

    public LicenseService() {
    }


  protected void doStartService() {
     }

  protected void doStopService() {
     }

  protected void init(Properties props) throws ConfigException {
     super.init(props);
  }
}

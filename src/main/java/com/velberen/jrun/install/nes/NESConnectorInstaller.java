package com.velberen.jrun.install.nes;

import com.velberen.jrun.install.ClassPath;
import com.velberen.jrun.install.ConnectorInstaller;
import com.velberen.jrun.install.InstallationException;
import com.velberen.util.OrderedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * NES installer access point
 * 
 * Provides an API that is called to install JRun connectors into
 * NES servers.
 *
 */

public class NESConnectorInstaller extends ConnectorInstaller
{

    
    //
    // Static fields
    //
    public static final OrderedProperties DEFAULTS = new OrderedProperties();
    static 
    {
    	DEFAULTS.put("proxyhost","127.0.0.1");
    	DEFAULTS.put("proxyport", "8081");
    	// Seconds a proxy connection waits before invalidating, per the usage text.
    	DEFAULTS.put("timeout", "300");
    	DEFAULTS.put("verbose", "false");
    	DEFAULTS.put("mapping", "/servlet/*,*.jsp,*.shtml");
    }
    
    public static OrderedProperties PLATFORMS;
    static
    {
        PLATFORMS = new OrderedProperties();
        // Maps platform name to the native library file extension that install() appends.
        PLATFORMS.put("sparc-solaris", "so");
        PLATFORMS.put("pa_risc-hpux" , "so");
        PLATFORMS.put("alpha-osf1"   , "so");
        PLATFORMS.put("intel-win"    , "dll");
        PLATFORMS.put("alpha-win"    , "dll");
        PLATFORMS.put("netware"      , "nlm");        
    }
    
    //
    // Instance fields
    //

    /** Path to the web servers root directory */
    String serverroot = null;
    
    /** local member for path to the config files of the web server chosen */
    String serverdir = null;
    
    /** ObjConfFileEditor object that will handle all edits to the obj.conf file*/
    ObjConfFileEditor objConfFileEditor = null;

    private static final String GENERAL_USAGE_STRING="usage: java NESConnectorInstaller <command>\n\n"
            + "command:\n"
            + "\tinstall\t-type <native|java>\n"
            + "\t\t-serverdir <path to web server's httpd|https>\n"
            + "\t\t-jrundir <JRun root>\n"
            + "\t\t[installargs]\n\n"
            + "\tinstallargs:\n"
            + "\t\t-classpath\t<additional classpath (ONLY valid when type is java)>\n"
            + "\t\t-version\t<20|30|35> (REQUIRED when type is native)\n"
            + "\t\t-platform\t<sparc-solaris|pa_risc-hpux|alpha-osf1|intel-win|alpha-win|netware>\n"
            + "\t\t\t(REQUIRED when type is native)\n"
            + "\t\t-proxyhost\t<proxy host>\n"
            + "\t\t-proxyport\t<proxy port>\n"
            + "\t\t-initpoolsize\t<initial socket pool size>\n"
            + "\t\t-maxpoolsize\t<maximum socket pool size>\n"
            + "\t\t-timeout\t<number of seconds a proxy connections\n"
            + "\t\t\twill wait before invalidating>\n"
            + "\t\t-jsm\t<Name of the jsm containing the specified jse>\n"
            + "\t\t-jse\t<Name of the JRun Servlet Engine service under \n"
            + "\t\t\tthe specified jsm the connector will be assigned to>\n"
            + "\t\t-verbose\t<true or false a more descriptive logging>\n";

    private String jrundir=null;
    
    //
    // Instance methods
    //

    
    /**
     * Constuctor requires that the full path to the web servers root directory 
     * is passed.
     * 
     * @param serverRootPath The path to the web servers root directory
     *
     */
    public NESConnectorInstaller(String serverRootPath) throws
    	IllegalArgumentException
    {
        // Validate that the value passed is actually a valid directory.
        
        File f = new File(serverRootPath);
        
        // Rejects a missing path or a plain file; the root is later listed for server directories.
        if (!f.isDirectory())
        {
            throw new IllegalArgumentException(
                "Error: Value for serverroot is not a valid directory");
        }
        
        // Stored with forward slashes, matching the paths written into the config files.
        serverroot=serverRootPath.replace('\\','/');
    }

    /**
     * Prepares and writes a native connector entry into the appropriate server
     * config file (i.e. obj.conf)
     * 
     *
     */
    
    public boolean installNative(OrderedProperties objProps)
    	throws InstallationException
    {
        // serverdir must already be set through setServerObjConf; the editor is bound to that
        // directory.
        NativeObjConfFileEditor editor=new NativeObjConfFileEditor(serverdir);

        try
        {
            editor.load();
        }
        catch (IOException e)
        {
            throw new InstallationException("Could not load obj.conf file.");
        }
                
        try
        {
            // jsm and jse default to "default" and "jse" and are trimmed before use in the path.
            String jsm=objProps.getProperty("jsm","default");
            String jse=objProps.getProperty("jse","jse");
            String platform=objProps.getProperty("platform");
            
            // The rules path is built with forward slashes and no trailing slash, so appending
            // "/jsm-..." never produces "//". For example, "C:\JRun\" becomes
            // "C:/JRun/jsm-default/services/jse/properties/rules.properties".
            String sysRulePath = jrundir.replace(File.separatorChar, '/');
            if (sysRulePath.endsWith("/"))
            {
                sysRulePath = 
                    sysRulePath.substring(0, (sysRulePath.length() - 1));
            }
            
            // Special handling for netware (no drive letters):
            // the drive part of the path is replaced by SYS
            if ("netware".equals(platform))
            {
                // For example, "VOL1:/JRun" becomes "SYS:/JRun".
                sysRulePath = changeSystemDrive(sysRulePath, "SYS");
            }
            
            sysRulePath += ("/jsm-" + jsm.trim()
                + "/services/" + jse.trim()
                + "/properties/rules.properties");
      
            // Must be put before commit so the editor writes the computed path along with the
            // other properties.
            objProps.put("rulespath", sysRulePath);
            
            editor.commit(objProps);
        }
        catch (IOException e)
        {
            throw new InstallationException(
                "Could not commit settings to obj.conf file.");
        }
        
        // Returns true on success; every failure throws instead.
        return(true);
    }

    /**
     *  Method to change the system root for paths; used by 
     * NetWare as they don't have drive letters by default
     * @param path The path to "fix"
     * @param driveLetter The drive letter to use when fixing the path
     * @return The fixed path
     */
    private String changeSystemDrive(String path, String driveLetter)
    {
        // Everything from the first colon onward is kept, so the colon survives: "C:/JRun" with
        // "SYS" gives "SYS:/JRun". A path with no colon is returned unchanged.
        String newPath = null;
        int i = path.indexOf(":");
        if (i == -1)
        {
            newPath = path;
        }
        else
        {
            newPath = (driveLetter + path.substring(i));
        }
        return newPath;
    }
    
    /**
     * Entry point invoked from the command line
     * 
     *
     */
    public static void main(String [] args)
    {        
        int i;
        String arg=null;
        
        // Starts from DEFAULTS, which hold proxyhost, proxyport, timeout, verbose and mapping for
        // when the command line omits them.
        OrderedProperties params = new OrderedProperties(DEFAULTS);
        
        try 
        {
	        if (args.length>0)
	        {
	            arg=args[0];
	            
	            // Arguments after the command are read as "-key value" pairs, and the leading dash
	            // is dropped. For example, "install -type java -jrundir /opt/jrun" yields
	            // type=java and jrundir=/opt/jrun.
	            for (i=1; i < args.length; i++)
	            {
	                String key = args[i];
	                {
	                    String value = null;
	                    
	                    if (i+1 <= args.length)
	                    {
	                        value = args[++i];
	                    }
	                    	                    	                    
	                    params.put(key.substring(1), value);
	                }
	            }
	        }
        } 
        catch ( ArrayIndexOutOfBoundsException e ) 
        {
            // A trailing key with no value makes args[++i] run past the end of the array, which
            // lands here and exits with status 1.
            error("Error: wrong number of arguments");
        }
        
        // error always exits, so arg is non-null past this point.
        if (arg==null)
            error(GENERAL_USAGE_STRING);
        
        if (arg.equals("install"))
        {
            if (!params.containsKey("jrundir"))
            {
            	error("Required parameter 'jrundir' for 'install' command.");
            }
            
            if (!params.containsKey("serverdir"))
            {
                error("Required parameter 'serverdir' was not specified for 'install' command.");
            }
            
            if (!params.containsKey("type"))
            {
                error("Required parameter 'type' was not specified for 'install' command.");
            }
            else
            {
                if (params.getProperty("type").equals("native"))
                {
                    if (!params.containsKey("version"))
                    {
                        error("Required parameter 'version' was not specified for native connector.");
                    }
                    else
                    {
                        String nesVersion =
                        	params.getProperty("version");
                        if (!(nesVersion.equals("20")
                        	|| nesVersion.equals("30")
                        	|| nesVersion.equals("35")))
                        {
                        	error("Required parameter 'version' " +
                        		"is not valid");
                        }
                    }
                    if (!PLATFORMS.containsKey(params.getProperty("platform", "")))
                    {
                        error("Required parameter 'platform' was not specified or is not valid for native connector.");
                    }
                }
            }
            	            
            String serverdirPath = null;
            String jrundirPath = null;
            try
            {
            	serverdirPath = params.getProperty("serverdir");
            	// If canonicalization fails, the message is printed and execution continues with
            	// whatever value was already assigned.
            	serverdirPath = new File(serverdirPath).getCanonicalPath();
             	jrundirPath = params.getProperty("jrundir");
            	jrundirPath = new File(jrundirPath).getCanonicalPath();
            }
            catch (IOException ioe)
            {
            	System.err.println(ioe.getMessage());
            }
            
            String serverRoot = params.getProperty("serverroot");            
            // Check if serverroot is passed in command line.
            // If this option is not given, we assume serverdir is
            // an absolute path. If not, we must generate error and exit.
            if ((serverRoot == null) || serverRoot.equals(""))
            {
                // We expect the argument passed in serverdir is the full path name
                serverdirPath=serverdirPath.replace('\\', '/');
                
                // Requires a slash after position 0. A path whose only slash is the leading one
                // cannot yield a parent and is rejected below.
                if (serverdirPath.lastIndexOf("/")>0)
                {
                	// Determine serverroot.
                    if (serverdirPath.lastIndexOf("/") == 
                    		serverdirPath.length())
                    {
                        // full path name ended with "/" or "\\" which we delete.
                        serverdirPath = serverdirPath.substring(0, serverdirPath.length()-1);
                    }
                    
                    // this will have serverdir be stripped and left with serverroot
                    serverRoot = 
                    serverdirPath.substring(0,serverdirPath.lastIndexOf("/"));
                }
                else
                {
                    System.err.println("Error: 'serverdir' was not specified with the full path name, cannot determine 'serverroot'.");
                    System.exit(1); 				
                }
            }
            else
            {
            	// We expect the argument passed in serverdir is the simple name,
                // and then prepend serverroot to get the full path name

                if (params.getProperty("serverdir").replace('\\', '/').lastIndexOf("/") < 0)
                {
                	serverdirPath = 
                		serverRoot + "/" + params.getProperty("serverdir");
                }
            }

            try
            {                
            	// IllegalArgumentException from the constructor or setServerObjConf is not caught
            	// here; it ends main with a stack trace rather than through error.
            	NESConnectorInstaller installer = 
                	new NESConnectorInstaller(serverRoot);                
                            
                installer.setServerObjConf(serverdirPath);
                installer.setJRunDir(jrundirPath);
                
                if (installer.install(params))
                {
                	System.out.println("A Connector for " 
                        + serverdirPath 
                        + " has been successfully installed.");
                    System.exit(0);
                }
                else
                {
                	error("A Connector configuration for " 
                        + serverdirPath 
                        + " has failed.");
                }                
            }
            catch (InstallationException e)
            {
	            error(e.getMessage());   	
            }
        }
        else if (arg.equals("uninstall"))
        {
            if (!params.containsKey("serverdir"))
            {
	            error("'serverdir' not specified for 'uninstall' command.");
            }
        }
        else if (arg.equals("list"))
        {
            if (!params.containsKey("item") || !params.containsKey("serverdir"))
            {
                error("'item' and/or 'serverdir' not specified for 'list' command.");
            }
        }
        else if (arg.equals("set"))
        {
            if (!params.containsKey("item") || !params.containsKey("serverdir") || !params.containsKey("value"))
            {
	            error("'item' and/or 'serverdir' and/or 'value' not specified for 'set' command.");
            }
        }
        else if (arg.equals("unset"))
        {
            if (!params.containsKey("item") || !params.containsKey("serverdir") || !params.containsKey("value"))
            {
	            error("'item' and/or 'serverdir' and/or 'value' not specified for 'unset' command.");
            }
        }
        else
        {
	        error(GENERAL_USAGE_STRING);   	
        }
        
        System.exit(0);
    }

    /**
     * Lists web servers that appear to be installed based on directory structure
     * 
     *
     */
    public String [] listInstalledServers()
    {
        // Accepts only entries named "https-*" or "httpd-*" that are directories under serverroot.
        // File.list returns null if serverroot cannot be listed, and the order of names is not
        // defined.
        class ServerRootFileFilter implements FilenameFilter
        {
            public boolean accept(File path, String entry)
            {
                // we first make sure that the entry is a http/https directory
                if (entry.startsWith("https-") || entry.startsWith("httpd-"))
                {
                    if (new File(serverroot+File.separator+entry).isDirectory())
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    return false;
                }
            }
        }
        
	    return((new File(serverroot)).list(new ServerRootFileFilter()));
    }

    public void setJRunDir(String jrundir)
    {
    	// Normalized to forward slashes because shlib and rules paths are built by appending '/'
    	// segments.
    	this.jrundir=jrundir.replace('\\','/');
    }
    
    /**
     * Before calling this, call setServerObjConf and setJRunDir; both native and java paths read
     * serverdir and jrundir. A null type or, for native, platform throws NullPointerException; main
     * checks that they are present.
     */
    public boolean install(OrderedProperties params) throws
    	InstallationException
    {
        String type = params.getProperty("type");
        if (type.equals("java"))
        {
        	updateJRunRules(params, true);
            return(installJava(params));
        }
        else if (type.equals("native"))
        {
            updateJRunRules(params, false);
            
            StringBuffer nativeLibPath = new StringBuffer();
            // Set the shlib parameter to have full drive path:
            String targetPlatform = params.getProperty("platform");
            
	        // remove any entry keyed by the platform name
	        if (targetPlatform!=null)
            {
		        // Any parameter whose key equals the platform name is dropped before the
		        // parameters are committed.
		        params.remove(targetPlatform);
            }
	        
            if ("netware".equals(targetPlatform))
            {
                nativeLibPath.append(changeSystemDrive(jrundir, "SYS"));
            }
            else
            {
                nativeLibPath.append(jrundir);
            }
            nativeLibPath.append("/connectors/nsapi/");
            nativeLibPath.append(targetPlatform);
            nativeLibPath.append("/");
            // The platform is required on this path: a null platform gets past the appends above
            // but throws NullPointerException here. The extension comes from PLATFORMS, so the
            // platform should be one of its keys.
            if ((targetPlatform.equals("intel-win"))||
	    		(targetPlatform.equals("alpha-win")))
            {
                nativeLibPath.append("jrun_nsapi");
            }
	        else if (targetPlatform.equals("netware"))
            {
                nativeLibPath.append("JRUNNS");
            }
            else
            {
            	nativeLibPath.append("libjrun_nsapi");
            }

            // netware appears to have a fixed name.
            if (!targetPlatform.equals("netware"))
            {
                nativeLibPath.append(params.getProperty("version"));
            }
            nativeLibPath.append(".");
            nativeLibPath.append(PLATFORMS.getProperty(targetPlatform));
                        
            // put updated shlib parameter 
            params.put("shlib", nativeLibPath.toString());
            
            return(installNative(params));
        }
        else
        {      	    
            throw new InstallationException("Invalid connector type.");
        }
    }
    
    /**
     * Resets serversync.count in the selected JSE's rules.properties,
     * if that file exists and the value is set.
     */
    private void updateJRunRules(OrderedProperties params, boolean isJava)
    {

        String jsm = params.getProperty("jsm", "default");
        String jse = params.getProperty("jse", "jse");
    
        // This path uses File.separator, while installNative builds the same file path with '/'.
        String rulesPath = jrundir + File.separator
            + "jsm-" + jsm.trim() + File.separator
            + "services" + File.separator
            + jse.trim() + File.separator
            + "properties" + File.separator + "rules.properties";
    
        FileInputStream in = null;
        FileOutputStream os = null;
        OrderedProperties rules = new OrderedProperties();
        File f = new File(rulesPath);
        // A missing rules.properties is not an error; nothing is written.
        if (f.exists())
        {
            try
            {
                in = new FileInputStream(f);
                rules.load(in);
                try
                {
                    in.close();
                }
                catch (IOException ignored)
                {
                }            
                
                // Absent and empty values are treated alike through the "" default; only a
                // non-empty count is reset to 0.
                if (!rules.getProperty("serversync.count", "").equals(""))
                {
                    rules.put("serversync.count", "0");
                }
                // When the file exists it is always rewritten, whether or not the count changed.
                os = new FileOutputStream(f);
                rules.save(os, "");
                os.close();                
            }
            catch (IOException ignored)
            {
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException ignored2) {
                    }
                }
                if (os != null)
                {
                    try
                    {
                        os.close();
                    }
                    catch (IOException ignored2) {
                    }
                }
            }
        }
    }
    
    
    /**
     * Set the full path to the web servers current configuration directory
     * 
     * @param serverdir The server level directory.
     */
    public void setServerObjConf(String serverdir)
    {
        File f = new File(serverdir);
        
        if (!f.isDirectory())
	    {
            throw new IllegalArgumentException("Value for server path is not a valid directory");
        }
	                
        this.serverdir=serverdir;
    }
    
    public boolean installJava(OrderedProperties params)
    	throws InstallationException
    {
        objConfFileEditor = new ObjConfFileEditor(serverdir);
        
        // load from file
        try
        {
            objConfFileEditor.load();
        }
        catch (IOException e)
        {
            throw new InstallationException("Could not load obj.conf file.");
        }

        objConfFileEditor.setCommentNESObj(true);        
        objConfFileEditor.putJRunObjectProperty("fn","java-run");
        objConfFileEditor.putJRunObjectProperty("class","com/velberen/jrunnsapi2/JRunNSAPI");
        objConfFileEditor.putJRunObjectProperty("proxyhost", params.getProperty("proxyhost"));
        objConfFileEditor.putJRunObjectProperty("proxyport", params.getProperty("proxyport"));
        objConfFileEditor.putJRunObjectProperty("timeout", params.getProperty("timeout"));
		
        ClassPath classPath = objConfFileEditor.getClassPath();
        
        // First check if an additional classpath was also specified
        // and add if exists
        String classpath = params.getProperty("classpath");
        if (classpath != null)
        {
            // verifyPaths returns the entries that fail, so any result rejects the whole classpath
            // before anything is added.
            if (classPath.verifyPaths(classpath).length > 0)
	        {
                throw new InstallationException("Specified classpaths are invalid.");
            }
            classPath.addPath(classpath.replace('\\','/'));
        }
        
        // Next we check to see what flavor of Java and even JRun is
        // referenced.  We also make sure a JVM is specified

        if (objConfFileEditor.getVersion() == -1)
	    {
            throw new InstallationException("Java is not configured on your server.");
        } 
        else if (objConfFileEditor.getVersion() == 2)
	    {
            if(!classPath.replacePathContaining("jrun.zip", 
                    jrundir+"/lib/jrun.zip"))
            {            
            }
            classPath.addPath(jrundir+"/lib/jrun.zip");
        }
	    else if (objConfFileEditor.getVersion() == 3)
	    {
            if(!classPath.replacePathContaining("jrun.jar", 
                    jrundir+"/lib/jrun.jar"))
            {
            }
            classPath.addPath(jrundir+"/lib/jrun.jar");            
        }
		
        // Runs after the version-specific additions, so entries containing "servlet3_5.zip" are
        // removed even if present before.
        classPath.removePathContaining("servlet3_5.zip");

        // each comma-separated mapping becomes a NameTrans entry
        String mappingString = params.getProperty("mapping");
        StringTokenizer st = new StringTokenizer(mappingString,",");
        while (st.hasMoreTokens())
        {
            objConfFileEditor.putJRunNameTrans(st.nextToken());
        }
        
        try
        {            
            objConfFileEditor.commit();
            return(true);
        }
        catch (IOException e)
        {
            throw new InstallationException("Could not commit data.");   
        }
    }

    /**
     * Never returns: it prints the message and exits with status 1, so callers need no code after
     * it.
     */
    private static void error(String message)
    {
        System.err.println(message);
        System.exit(1);
    }
}

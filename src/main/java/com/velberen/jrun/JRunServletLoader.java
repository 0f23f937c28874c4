package com.velberen.jrun;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Class loader for servlets: searches its directories for .class files and for jars or zips named
 * after the class. It caches classes, servlet instances, file dates, and load and access times.
 */
public class JRunServletLoader extends ClassLoader {

	private String servletPaths[] = null;
	private Vector jarFiles = null;
	/**
	 * servlets, loadtime and accesstime are keyed by the name as requested, which may be an alias;
	 * classes and dates by class name.
	 */
	private Hashtable servlets, dates, classes, loadtime;
	private Hashtable accesstime;

	public JRunServletLoader(String paths[]) {
		servletPaths = paths;
		jarFiles = new Vector();
		servlets = new Hashtable();
		dates = new Hashtable();
		classes = new Hashtable();
		loadtime = new Hashtable();
		accesstime = new Hashtable();
	}

	protected void addServlet(String servletName, Servlet servlet) {
		servlets.put(servletName, servlet);
	}

	protected String[] getServletsDirs() {
		return servletPaths;
	}

	/**
	 * For "com.x.Foo" each directory is tried for com/x/Foo.class, then Foo.jar, then Foo.zip,
	 * stopping at the first that exists.
	 */
	protected synchronized boolean isClassModified(String servletname, JRunServletContext servletcontext) {
		File f = null;
		String actualName = servletcontext.getNameFromAlias(servletname);

		for (int i = 0; i < servletPaths.length; i++) {

			String dir = servletPaths[i];

			// Look for plain files first.
			String servletPath = new StringBuffer()
				.append(actualName.replace('.', File.separatorChar))
				.append(".class")
				.toString();
			f = new File(dir, servletPath);
			if (f.exists()) {
				break;
			}

			// If plain file fails, look for a .jar named after the class.
			String jarname = new StringBuffer()
				.append(actualName.substring(actualName.lastIndexOf(".") + 1))
				.append(".jar")
				.toString();
			f = new File(dir, jarname);
			if (f.exists()) {
				break;
			}

			// Then look for a .zip named after the class.
			String zipname = new StringBuffer()
				.append(actualName.substring(actualName.lastIndexOf(".") + 1))
				.append(".zip")
				.toString();
			f = new File(dir, zipname);
			if (f.exists()) {
				break;
			}
		}

		// No valid file found.
		if ((f == null) || (!f.exists())) {
			return false;
		}

		// If different date, then changed.
		long newdate = f.lastModified();

		// Get old date.
		Long olddate = (Long) dates.get(actualName);

		// No recorded date means this loader never defined the class, for example because it came
		// from the system class path; that counts as unchanged.
		if (olddate == null) {
			return false;
		} else if (newdate != olddate.longValue()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * destroy() runs before the entry leaves the cache. servletname must be a key or this throws.
	 */
	protected void unloadServlet(ServletContext servletcontext, String servletname) throws ServletException {
		// See if loaded.
		Servlet servlet = (Servlet) servlets.get(servletname);

		if (servlet != null) {
			servlet.destroy();
			servlets.remove(servletname);
			accesstime.remove(servletname);
			loadtime.remove(servletname);
			dates.remove(servletname);
		} else {
			throw new ServletException("Servlet not loaded.");
		}
	}

	protected Calendar getTimeLoaded(String servletname) {
		return (Calendar) loadtime.get(servletname);
	}

	protected Calendar getLastRequestTime(String servletname) {
		return (Calendar) accesstime.get(servletname);
	}

	protected void setLastRequestTime(ServletContext servletcontext, String servletname) {
		accesstime.put(servletname, Calendar.getInstance());
	}

	protected Enumeration getServletClassNames(ServletContext servletcontext) {
		Vector v = new Vector();
		Enumeration servletenum = servlets.elements();

		while (servletenum.hasMoreElements()) {
			Servlet servlet = (Servlet) servletenum.nextElement();
			v.addElement(servlet.getClass().getName());
		}

		return v.elements();
	}

	/**
	 * Strips ".class" and then ".jrun", so "Foo.class" and "Foo.jrun" share the cache entry "Foo".
	 * A failure to create the instance returns null, while a ServletException from init propagates
	 * and nothing is cached.
	 */
	public synchronized Servlet loadServlet(String name, JRunServletContext servletcontext) throws ServletException {
		  if (name.endsWith(".class")) {
			  name = name.substring(0, name.length() - ".class".length());
		  }
		  if (name.endsWith(".jrun"))
		  	name = name.substring(0, name.length() - ".jrun".length());
		  Servlet servlet = (Servlet) servlets.get(name);
		  JRunServletConfig servletconfig = null;
		  if (servlet == null) {
			  // Not cached yet: create and initialize a new instance.
			  try {
				  servletconfig = new JRunServletConfig(name, servletcontext);
				  servlet = getServlet(name, servletcontext);
			  } catch (Exception e) {
				  return null;
			  }

			servlet.init(servletconfig);
			addServlet(name, servlet);

		  	loadtime.put(name, Calendar.getInstance());
		  }

		  return servlet;
	}

	/**
	 * The instance is never cached, yet it overwrites the recorded load time. Any failure, init
	 * included, is logged and returns null.
	 */
	public synchronized Servlet loadServletInstance(String name, JRunServletContext servletcontext) throws ServletException {
		  // Creates a new, uncached instance each time.
		  if (name.endsWith(".class")) {
			  name = name.substring(0, name.length() - ".class".length());
		  }
		  Servlet servlet = null;
		  JRunServletConfig servletconfig = null;

		  try {
			  servletconfig = new JRunServletConfig(name, servletcontext);
			  servlet = getServlet(name, servletcontext);
			  servlet.init(servletconfig);
		  	loadtime.put(name, Calendar.getInstance());
		  } catch (Exception e) {
			  JRun.debugRootLog(e.toString());
			  return null;
		  }

		  return servlet;
	}

	private Servlet getServlet(String name, JRunServletContext servletcontext) throws Exception {
		if (name.endsWith(".class")) {
			name = name.substring(0, name.length() - ".class".length());
		}
		name = servletcontext.getNameFromAlias(name);
		// Resolve the loaded class: loadClass() does that for us.
		Class servletclass = loadClass(name, true);
		return ((Servlet) servletclass.newInstance());
	}

	public Enumeration getServlets() {
		return servlets.elements();
	}

	protected Hashtable getServletsHash() {
		return servlets;
	}

	/**
	 * Lookup order: own cache, system class path, servlet directories, then the system class path
	 * again so a miss raises ClassNotFoundException. Its message gets the name appended, e.g. "...
	 * [com.x.Foo]".
	 */
	protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException  {
		Class myclass = null;
		try {
			myclass = (Class) classes.get(name);

			if (myclass != null) {
				if (resolve)
					resolveClass(myclass);
				return myclass;
			}

			try {
				myclass = findSystemClass(name);
				if (myclass != null && resolve)
					resolveClass(myclass);
				return myclass;
		    } catch (Exception e) {
		      // Not a system class; search the servlet dirs.
		    }

			// Do the class file search in the servlet dirs.
			if (servletPaths != null) {
				if (servletPaths.length > 0) {
					// Check whether defining classes in this package is allowed.
					SecurityManager security = System.getSecurityManager();
					if (security != null) {
						int i = name.lastIndexOf('.');
						if (i >= 0) {
							security.checkPackageDefinition(name.substring(0, i));
						}
					}
					for (int i = 0; i < servletPaths.length; i++) {
						if ((myclass = loadClass(name, servletPaths[i])) != null) {
							break;
						}
					}
				}
			}

			if (myclass != null) {
				// Archive classes are defined from their bytes alone, so this is where a class
				// carrying another name is caught before entering the cache.
				if (!name.equals(myclass.getName())) {
					throw new ClassFormatError("Case mismatch error in loading class.");
				}

				classes.put(name, myclass);
				try {
					if (resolve) {
						resolveClass(myclass);
					}
				} catch (Throwable t) {
					System.err.println("Exception while resolving: " + t.toString());
				}
				return myclass;
			}

			return findSystemClass(name);
	  	} catch (ClassNotFoundException ee) {
	  		// Append the missing class name to the error message.
	  		throw new ClassNotFoundException(ee.getMessage() + " [" + name + "]");
	  	}
	}

	private Class loadClass(String name, String servletPath)  {
		if (servletPath == null) {
			return null;
		}

		Class theclass = loadLocalClass(name, servletPath);

		if (theclass == null) {
			theclass = loadJarClass(name, servletPath);
		}

		return theclass;
	}

	private Class loadLocalClass(String name, String servletPath)  {
		// Look for .class file.
		InputStream stream = null;
		String fileName =
			new StringBuffer()
				.append(name.replace('.', File.separatorChar))
				.append(".class")
				.toString();

		File file = new File(servletPath, fileName);

		try {
			stream = new FileInputStream(file);
		} catch (FileNotFoundException filenotfounde) {
			return null;
		}

		byte data[] = null;    // Generic buffer array
		int numRead = 0;       // Number of bytes read from or written to buffer
		int offset = 0;
		// The whole file goes into one buffer sized from its length; an early end of stream
		// returns null.
		int length = (int) file.length();
		data = new byte[length];

		try {
			while (offset < length) {
				numRead = stream.read(data, offset, length - offset);
				if (numRead == -1) {
					stream.close();
					return null;
				}
				offset += numRead;
			}
			try {
				stream.close();
			} catch (Exception ee) {
			}
		} catch (Exception e) {
			try {
				stream.close();
			} catch (Exception ee) {
			}
			return null;
		}

		// Got a valid file.
		// Save the date of this class file.
		dates.put(name, new Long(file.lastModified()));

		return defineClass(name, data, 0, length);
	}

	private Class loadJarClass(String classname, String servletPath)  {
		String filePath = classname.replace('.', '/') + ".class";

		// Look for a jar named after the class.
		String jarname = null;
		// The jar, or failing that the zip, is named after the simple class name and, if present,
		// joins the list every later search uses.
		if (classname.indexOf(".") != -1) {
			jarname = classname.substring(classname.lastIndexOf(".") + 1)+".jar";
		} else {
			jarname = classname + ".jar";
		}

		File file = new File(servletPath, jarname);
		if (file.exists()) {
			// Just add jarfile for general search.
			jarFiles.addElement(jarname);
		} else {
			// Otherwise try a zip named after the class.
			if (classname.indexOf(".") != -1) {
				jarname = classname.substring(classname.lastIndexOf(".") + 1)+".zip";
			} else {
				jarname = classname + ".zip";
			}
			file = new File(servletPath, jarname);
			if (file.exists()) {
				jarFiles.addElement(jarname);
			}
		}

		InputStream stream = null;
		ZipFile zip = null;
		ZipEntry zipentry = null;
		// All recorded archives are tried, newest first, each resolved against the current
		// directory. The matching ZipFile stays open until read below.
		for (int i = jarFiles.size() - 1; i >= 0; i--) {				// Search backwards for most recent jar file
			String jarfilename = (String) jarFiles.elementAt(i);
			try {
				file = new File(servletPath, jarfilename);
				zip = new ZipFile(file);
				zipentry = zip.getEntry(filePath);
				if (zipentry != null) {
					break;
				} else {	// look in next jar.
					zip.close();
				}
			} catch (Exception notfoundinjar) {
				// It's OK if we don't find the class in here.
				zipentry = null;
			}
		}

		if (zipentry == null) {
			return null;
		}

		byte data[] = null;
		data = new byte[(int)zipentry.getSize()];

		try {
			stream = zip.getInputStream(zipentry);
			int offset = 0;
			while (offset < data.length) {
				int numRead = stream.read(data, offset, data.length - offset);
				if (numRead <= 0) {
					JRun.debugRootLog("Could not read the jar/zip file.");
					return null;
				}
				offset += numRead;
			}
		} catch (IOException e) {
			JRun.debugRootLog("Reading in zip file:  " + e.toString());
			return null;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (Exception cc) {
				}
			}
		}

		// Save the date of this class file.
		dates.put(classname, new Long(file.lastModified()));
		// No name is passed, so it comes from the class bytes and is checked in loadClass.
		return defineClass(data, 0, data.length);
	}

	public URL getResource(String name) {
		// Load the system resource from anywhere on the CLASSPATH.
		URL url = ClassLoader.getSystemResource(name);
		if (url != null) {
			return url;
		}

		// Otherwise look for the resource in the servlets dirs.
		for (int i = 0; i < servletPaths.length; i++) {
			String servldir = servletPaths[i];
			File f = new File(servldir);
			if (f.isDirectory()) {
				name = name.replace('/', File.separatorChar);
				f = new File(f, name);
				if (f.exists()) {
					try {
						url = new URL(new StringBuffer().append("file://")
							.append(f.getAbsolutePath().replace(File.separatorChar, '/'))
							.toString());
						return url;
					} catch (MalformedURLException mfue) {
						mfue.printStackTrace();
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Per directory, a loose file beats archives, and only archives already recorded by class
	 * loading are searched.
	 */
	public InputStream getResourceAsStream(String name) {
		// Load the system resource from anywhere on the CLASSPATH.
		InputStream in = ClassLoader.getSystemResourceAsStream(name);
		if (in != null) {
			return in;
		}

		// Otherwise look for the resource in the servlets dirs.

		for (int i = 0; i < servletPaths.length; i++) {

			String servletdir = servletPaths[i];

			// Look in servlet dir.
			in = loadResourceFromDirectory(new File(servletdir), name);
			if (in != null) {
				return in;
			}

			// Resource file not found if reached here, check zip files in servlet dir.
			for (int j = 0; j < jarFiles.size(); j++) {
				in = loadResourceFromZipfile(new File(servletdir, (String) jarFiles.elementAt(j)), name);
				if (in != null) {
					return in;
				}
			}

		}
		return in;
	}

	private InputStream loadResourceFromDirectory(File dir, String name) {
		// Name is a unix-style name of a resource.  Make it suitable for this system.
		name = name.replace('/', File.separatorChar);
		File f = new File(dir, name);
		if (f.exists()) {		// Resource file found.
			try {
				return new FileInputStream(f);
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * On a hit the ZipFile is left open, since closing it would also close the returned stream.
	 */
	private InputStream loadResourceFromZipfile(File f, String name) {
		try {
			ZipFile zip = new ZipFile(f);
			ZipEntry zipentry = zip.getEntry(name);
			if (zipentry != null) {		// Resource file found.
				return zip.getInputStream(zipentry);
			} else {		// Not found in this zip, keep looking.
				zip.close();
				return null;
			}
		} catch (IOException ioe) {		// Can't load from this zip, keep looking.
			return null;
		}
	}

}

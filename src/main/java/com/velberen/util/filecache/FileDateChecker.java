package com.velberen.util.filecache;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Background thread keeping a snapshot of modification times and sizes; with an interval of zero
 * or less the thread does no work and every query goes to the file system.
 */
public class FileDateChecker extends Thread
{
	private boolean shutdown      		= false;
	private long interval         		= 0;
	private Hashtable fileCache; 
	private Vector updateListeners    	= new Vector();
	private long maxInactiveTime		= 0;
	public  final static long DOES_NOT_EXIST = -1;
	
	public FileDateChecker(long pCheckModInterval, long pMaxInactiveTime)
	{
		fileCache          				= new Hashtable();
	 	interval           				= pCheckModInterval;
	 	maxInactiveTime					= pMaxInactiveTime;
  	}
	
	public long forceUpdate(String pFilename)
	{
		// Re-reads the file into the snapshot; with no positive interval it returns DOES_NOT_EXIST
		// whatever the file's state.
		if(interval <= 0)
		{
			return DOES_NOT_EXIST;
		}
    	FileInfo inf              = register(pFilename);
    	return inf.lastModified;		   
	}
	
	public int size()
	{
		return fileCache.size();
	}
	
	/**
	  Returns the last modified time of the file, or DOES_NOT_EXIST.
	  With a positive check interval the value comes from the cached
	  snapshot that the checker thread refreshes; otherwise the file
	  system is asked directly.
	*/
	public long getLastModified(String pFilename)
	{
		if(interval <= 0)
		{
			File f = new File(pFilename);
			if(!f.exists()) return DOES_NOT_EXIST;			
			return f.lastModified();
		}
		
		// The first lookup registers the file.
		return getFileInfo(pFilename).lastModified;		
	}

	public long getFileSize(String pFilename)
	{
		if(interval <= 0)
		{
			File f = new File(pFilename);
			if(!f.exists()) return DOES_NOT_EXIST;			
			return f.length();
		}
		
		return getFileInfo(pFilename).fileSize; 		
	}
	
	public boolean exists(String pFilename)
	{
		if(interval <= 0)
		{
			return new File(pFilename).exists();
		}
		else
		{
			if(getFileInfo(pFilename).lastModified == DOES_NOT_EXIST)
			{
				return false;
			}
		}
		return true;
	}
	
	public void addFileUpdateListener(FileUpdateListener pFileUpdateListener)
	{
		updateListeners.addElement(pFileUpdateListener);		
	}
	
	private FileInfo getFileInfo(String pFilename)
	{
		  FileInfo inf              = (FileInfo)fileCache.get(pFilename);

		if(inf == null)
		{
		    inf                       = register(pFilename);
		}
		// Each lookup refreshes lastAccessed, which keeps the entry through the next pass.
		inf.lastAccessed = System.currentTimeMillis();
		return inf;		
	}
	
	private FileInfo putFileInfo(String pFilename, long pLastModified, long pSize)
	{
		    FileInfo inf              = new FileInfo(pLastModified, pSize);
		    fileCache.put(pFilename, inf);
		    return inf;
	}

	private synchronized FileInfo register(String pFilename)
	{
		  	File f = new File(pFilename);
		  	// Missing files are stored with DOES_NOT_EXIST for both values until the next pass.
		  	if(!f.exists()) return putFileInfo(pFilename, DOES_NOT_EXIST, DOES_NOT_EXIST);		    
		    return putFileInfo(pFilename, f.lastModified(), f.length());
	}
	
	/**
	  Return true if file one is newer than file two, otherwise false.
	  Also returns true if file two does not exist.
	*/
	public boolean isFileNewer(String pFileOne, String pFileTwo)
	{
		if(interval <= 0)
		{
			File f = new File(pFileOne);
			File f2 = new File(pFileTwo);
			if(!f.exists()) return false;
			if(!f2.exists()) return true;
			long one = f.lastModified();
			long two = f2.lastModified();			
			if( one <= two) return false;
			return true;
		}
		
		long one = getLastModified(pFileOne);
		long two = getLastModified(pFileTwo);
		
		// A missing second file gives true before the first is checked; a missing first file has
		// -1, which is never greater than an existing stamp.
		if(two == DOES_NOT_EXIST) return true;
		if( one <= two) return false;
		return true;
   }
    
	public void run()
	{	    		
  		// Without a positive interval the thread ends at once.
  		if(interval <= 0) return;
    	while( !shutdown )
    	{  		
    		updateFiles();
    		try
      		{
        		// Shutdown is seen only after the sleep ends, up to one interval later.
        		Thread.sleep(interval);
      		}
      		catch(InterruptedException ex)
      		{
      		}		
    	}    
  	}
  		
	/**
	  Refreshes the cached date stamps and sizes, drops files that no longer
	  exist or have not been accessed recently, and notifies the listeners.
	*/
  	private void updateFiles()
  	{
    	String theFilename      = null;
		Enumeration e           = fileCache.keys();
	    File tempFile           = null;
	    long now                = System.currentTimeMillis();
	    long lastAccessed       = 0;
	    
	    while(e.hasMoreElements())
	    {
	    	theFilename      = (String)e.nextElement();
	    	lastAccessed	 = ( (FileInfo)fileCache.get(theFilename) ).lastAccessed;
	    	// Each entry is dropped and re-put only if the file exists and was accessed within
	    	// maxInactiveTime. Example: limit 60000 ms, last access 70 s ago gives REMOVED.
	    	fileCache.remove(theFilename);
	    	tempFile = new File(theFilename);
	    	//re-hash files that still exist and were accessed recently
	    	int updateCode = FileUpdateListener.REMOVED;
	    	if(tempFile.exists() && (now - lastAccessed < maxInactiveTime) )
	    	{
	    		// the new entry keeps the last access, so an unread file still ages out
	    		putFileInfo(theFilename, tempFile.lastModified(), tempFile.length()).lastAccessed = lastAccessed;
	    		updateCode = FileUpdateListener.RE_HASHED;	    		
	    	}
	    	// Listeners run on this checker thread.
	    	for(int i=0; i < this.updateListeners.size(); i++)
	    	{
  		    	( (FileUpdateListener)this.updateListeners.elementAt(i) ).update(theFilename, updateCode);
	    	}
    	}   		  		
  	}
  
 	public synchronized void shutdown()
  	{
    	shutdown = true;
  	}
    
  	class FileInfo
  	{
    	protected long lastModified;
    	protected long lastAccessed;
    	protected long fileSize;
   
    	public FileInfo(long pLastModified, long pFileSize)
    	{
      		lastModified = pLastModified;
      		lastAccessed = System.currentTimeMillis();
      		fileSize     = pFileSize;
    	}
 	}
  	
}

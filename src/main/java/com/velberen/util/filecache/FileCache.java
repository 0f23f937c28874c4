package com.velberen.util.filecache;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds whole file contents in memory keyed by file name, bounded by maxCachedBytes, and listens
 * to its own FileDateChecker, whose passes drive time-based eviction.
 */
public class FileCache
  implements FileUpdateListener
{
  private FileDateChecker fileDateChecker;
  private Hashtable fileCache;
  private long checkInterval    = 0;
  private long maxCachedBytes   = 0;
  private long currentCachedBytes     = 0;  
  private long maxInactiveTime  = 0;
  private final static boolean DEBUG = false;
  //Parms:  pCheckModInterval - length of time to wait before updating modification time stamps on 
  //       cached Files.
  //       pMaxCachedBytes - the maximum number of bytes to allow cache to hold.
  //       pMaxInactiveTime - how long an unread file may stay cached.

  public FileCache(long pCheckModInterval, long pMaxCachedBytes, long pMaxInactiveTime)
  {
    checkInterval    = pCheckModInterval;
    maxCachedBytes   = pMaxCachedBytes;
    maxInactiveTime  = pMaxInactiveTime;
    fileCache        = new Hashtable();
    fileDateChecker  = new FileDateChecker(pCheckModInterval, pMaxInactiveTime);
    fileDateChecker.addFileUpdateListener(this);
    fileDateChecker.start();
  }
  
  /** Call this method to free all resources linked to the file cache.
    * It stops the date checker thread.
    */
  public synchronized void destroy()
  {
    if(fileDateChecker != null) fileDateChecker.shutdown();
    fileDateChecker = null;
  }
  
  public byte[] getFileDataBytes(String filename) throws java.io.IOException
  {
    // Locks on the cached FileData for this name; with nothing cached every caller locks the
    // shared interned "" literal, so all uncached loads share one lock.
    Object syncMutex = fileCache.get(filename);
    if(syncMutex == null) syncMutex = "";
    synchronized(syncMutex)
    {
       byte[] theFileData = null;
       FileData cachedFileData = (FileData)fileCache.get(filename);
       long lastModified = fileDateChecker.getLastModified(filename);
       // A stamp of -1 means the file is missing; reload when nothing is cached for an existing
       // file, or when the file's stamp is newer than the cached one.
       if( (cachedFileData == null) && (lastModified != FileDateChecker.DOES_NOT_EXIST) || 
           (lastModified != FileDateChecker.DOES_NOT_EXIST && lastModified > cachedFileData.getLastModified() ) )
       {
         long fileSize = fileDateChecker.getFileSize(filename);         
         // Missing or too large to cache: null tells callers to read the file directly.
         if( (fileSize == FileDateChecker.DOES_NOT_EXIST) || fileSize > maxCachedBytes)
         {
            return null;
         }
         //Create new
         cachedFileData = new FileData(  readFileDataBytes(new File(filename)), 
                                         lastModified, 
                                         filename);
         cacheFileData(cachedFileData);
         theFileData = cachedFileData.getData();
       }
       else if(lastModified == FileDateChecker.DOES_NOT_EXIST && cachedFileData != null)
       {
         // The file vanished, so its entry is dropped before reporting the error.
         remove(filename);
         throw new IOException("File does not exist.");
       }
       else
       {
         if(cachedFileData == null)
         {
           throw new IOException("File does not exist.");
         }
         theFileData = cachedFileData.getData();
       }
       return theFileData;       
    }
  }
  
  public int size()
  {
    return fileCache.size();
  }
  
  /**
   * A reloaded file's old entry is dropped first, and makeRoom runs before put so the new entry
   * is never among the eviction candidates.
   */
  private void cacheFileData(FileData pFileData)
  {
    remove(pFileData.getFilename());
    makeRoom(pFileData);
    fileCache.put(pFileData.getFilename(), pFileData);
  }

  /**Property change listener method that listens to the
     filechecker for changes to it's cached files.  If removed from cache
     then call methods on this class will return newly loaded data 
     (probably a "new" FileData object) and will return data from cache 
     (probably the same FileData object) until it is explicitly removed from 
     this cache.
  */
  public void update(String fileName, int updateStatus)
  {
    // Called from the checker thread: REMOVED drops the entry; otherwise it is dropped only if
    // unread for longer than maxInactiveTime.
    if(updateStatus == FileUpdateListener.REMOVED)
    {
      remove(fileName);
    }
    else
    {
      FileData fileData = (FileData)fileCache.get(fileName);
      //if out of date, then remove
      long now = System.currentTimeMillis();
      //intervals can be different but use same value for both
      if( fileData != null &&  (now - fileData.getLastRead() > maxInactiveTime) )
      {
        remove(fileName);
      }
    }
  }

  /**
   * Null data means the file was not cacheable, so it is streamed straight from disk.
   */
  public InputStream getFileDataInputStream(String filename) throws java.io.IOException
  {
      byte[] data = getFileDataBytes(filename);
      if(data != null)
      {
        return new ByteArrayInputStream(data);
      }
      return new FileInputStream(new File(filename));
  }

  public char[] getFileDataChars(String filename, String encoding) throws java.io.IOException
  {
    byte[] data = getFileDataBytes(filename);
    if(data != null)
    {
      // A null encoding decodes with the platform default charset.
      if(encoding != null)
      {
          return (new String(data, encoding)).toCharArray();
      }
      return (new String(data)).toCharArray();
    }
    StringBuffer buf = new StringBuffer();
    // FileReader decodes with the platform default charset; the encoding argument plays no part on
    // this path.
    Reader r = new FileReader(new File(filename));
    try
    {
      for(int c; (c=r.read())!=-1;)
      {
        buf.append((char)c);
      }
    }
    finally
    {
      r.close();
    }
    return buf.toString().toCharArray();
  }

  /**
   * Stops the checker thread if destroy was never called.
   */
  public void finalize() throws Throwable
  {
    destroy();
    super.finalize();
  }
  
  public FileDateChecker getDateChecker()
  {
    return fileDateChecker;
  }
  
  /**
   * Evicts least recently read entries until more than fileSize bytes are removed, then counts the
   * new file. Example: fileSize 30 frees entries of 20 and 15 (35 bytes) before adding 30.
   */
  private synchronized void makeRoom(FileData pFileData)
  {
    long fileSize = pFileData.getFileSize();
    if( maxCachedBytes >= (currentCachedBytes + fileSize) )
    {
      currentCachedBytes += fileSize;
      return;
    }
    //sort FileData objects by last Read date, lowest
    //first
    int size = fileCache.size();
    FileData[] all = new FileData[size];
    Enumeration e = this.fileCache.elements();
    int i = 0;
    while(e.hasMoreElements())
    {
      all[i] = (FileData)e.nextElement();
      i++;
    }
    sortByLastRead(all);
    long removedSoFar = 0;
    i = 0;    
    //get enough space for file
    while(removedSoFar <= fileSize && i < size)
    {
     removedSoFar+= all[i].getFileSize();
     remove(all[i].getFilename());
     i++;
    }
    
    currentCachedBytes += fileSize;
  }
  
  /**
   * The buffer is sized from the file length at the moment of reading.
   */
  private byte[] readFileDataBytes(File f) throws java.io.IOException
  {
    BufferedInputStream br = null;
    byte[] data = null;
    try
    {
        br = new BufferedInputStream(new FileInputStream(f));
        data = new byte[(int)f.length()];
        br.read(data, 0, data.length);
        return data;
    }
    finally
    {
      if(br != null) try{br.close();}catch(java.io.IOException ext){}
    }
  }
  /**
   * In-place selection sort, oldest lastRead first.
   */
  private static void sortByLastRead(FileData[] list)
  {
    int min;
    for (int i = 0; i < list.length; i++) 
    {
      min = i;
      for (int j = i; j < list.length; j++)
        if (list[j].getLastRead() < list[min].getLastRead())
          min = j;
      FileData t = list[i];
      list[i] = list[min];
      list[min] = t;
    }
 }
 
  /**
   * Keeps currentCachedBytes in step with the map; an unknown name changes nothing.
   */
  private synchronized void remove(String pFilename)
  {
    FileData removed = (FileData)fileCache.get(pFilename);
    fileCache.remove(pFilename);
    if(removed != null)
    currentCachedBytes -=  removed.getFileSize();
  }
  
  
  /**
   * One cached file; lastRead drives both eviction order and inactivity removal.
   */
  class FileData
  {
    private byte[] data;
    private long lastModified;
    private long lastRead;
    private String filename;
    private long fileSize;
    
    public long getFileSize()
    {
      return fileSize;
    }
    
    public long getLastRead()
    {
      return lastRead;
    }
    
    public FileData(byte[] pData, long pLastModified, String pFilename)
    {
      data          = pData;
      fileSize      = pData.length;
      lastModified  = pLastModified;
      lastRead      = System.currentTimeMillis();
      filename      = pFilename;
    }
    
    public String getFilename()
    {
      return filename;
    }
    
    public byte[] getData()
    {
      // Every read refreshes lastRead, so entries in use stay clear of eviction.
      lastRead = System.currentTimeMillis();
      return data;         
    }
    
    public long getLastModified()
    {
      return lastModified;
    }
  }
  
}

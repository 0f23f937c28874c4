/*
 * A ServletInputStream over the request body that limits reading to the Content-Length and can
 * record bytes read for replay. init must be called first to set the connection and length; the
 * underlying stream is fetched from readPostData on the first read or available. saveContent
 * starts recording into buf, resetContent rewinds so read serves recorded bytes before continuing
 * from the connection, and finish or close read and discard any unread remainder.
 */
package com.velberen.jrun;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

public class JRunInputStream extends ServletInputStream {

  private JRunConnection conn;
  protected InputStream in = null;
  protected int totalBytesRead;
  protected int clen = -1;
  protected byte [] buf;
  protected boolean readFromBuf;
  protected int bytesInBuf;

  public void close() throws IOException {
    finish();
  }

  public void saveContent() throws IOException{
    buf = new byte[ 0 ];
    bytesInBuf = 0;
  }

  public void resetContent() throws IOException{
    totalBytesRead = 0;
    readFromBuf = true;
  }

  /**
   * totalBytesRead is both the replay index and the count read from the connection; after replay
   * it equals bytesInBuf, so reading resumes at the first unrecorded byte. With clen -1 the limit
   * check fails and -1 is returned at once.
   */
  public int read() throws IOException {
    int n= -1;
    if( readFromBuf && (totalBytesRead < bytesInBuf) ) {
      n = buf[ totalBytesRead++ ] & 0xFF;
    }
    else {
      if( null == in ) getData();
      if( totalBytesRead < clen ) {
        n = in.read();
        if( -1 != n ) {
          ++totalBytesRead;
          if( null != buf ) {
            if( bytesInBuf >= buf.length ) growBuffer();
            buf[ bytesInBuf ++ ] = (byte)n;
          }
        }
      }
    }
    return n;
  }

  /**
   * Starts at 1024 and doubles, capped at clen: with clen 3000 sizes go 1024, 2048, 3000. The size
   * <= buf.length test catches doubling that overflows int.
   */
  private void growBuffer() {
    int size = ( buf.length == 0 ) ? 1024 : buf.length * 2;
    if( size > clen || size <= buf.length ) size = clen;
    byte [] bigger = new byte[ size ];
    System.arraycopy( buf, 0, bigger, 0, bytesInBuf );
    buf = bigger;
  }

  public int available() throws IOException {
    if( in == null ) getData();
    // Never reports more than the bytes left before Content-Length.
    return java.lang.Math.min( in.available(), clen - totalBytesRead );
  }

  protected synchronized void getData() throws IOException {
    in = conn.readPostData();
  }

  public int skip(int n) throws IOException {
      // Skips by reading in chunks, so a stream that ends before its
      // Content-Length is detected: 0 is returned in that case.
      int skipped = 0;
      int remaining = n;
      final int BIGGEST_CHUNKSIZE = 8192;
      byte[]  skippedData = new byte[BIGGEST_CHUNKSIZE];
      int chunkSize = BIGGEST_CHUNKSIZE;

      // Trace for n=20000: reads of 8192, 8192 and 3616; n of zero or less returns 0 without
      // reading.
      if(chunkSize > n) {
        chunkSize = n;
      }
      while(remaining > 0) {
        int bytesRead = read(skippedData, 0, chunkSize);
        if(bytesRead < 1 ) {
            return 0;
        }
        remaining -= bytesRead;
        skipped += bytesRead;
        if(remaining < chunkSize) {
          chunkSize = remaining;
        }
      } // While we have bytes to skip
      return skipped;
  }

  public void init(JRunConnection c){
    conn = c;
    // A missing or non-numeric header makes parseInt throw, leaving clen at -1.
    try { clen = Integer.parseInt( c.getHeaderValue(JRunConnection.CONTENT_LENGTH_NAME) );
    } catch( Exception e ) { clen = -1; }
    buf = null;
    readFromBuf = false;
    bytesInBuf = 0;
  }

  /**
   * Reading the rest of the body leaves the connection past it; an early end of stream makes skip
   * return 0, raising the exception.
   */
  public void finish() throws IOException {
    if( clen == -1 ) return; // no Content-Length given
    if( totalBytesRead < clen ) {
      if( 0 == skip(clen-totalBytesRead) ) {
        throw new IOException("Could not read in entire contents of input stream.");
      }
    }
  }

}

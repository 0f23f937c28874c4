/*
 * Buffers the response body in memory and passes it to the connection, having the response write
 * its headers exactly once, before the first bytes go out. write flushes automatically when the
 * buffer reaches FlushSize; init must supply the connection before any flush. finish sets
 * Content-Length when the whole body is still unsent, and next clears the state for another
 * response.
 */
package com.velberen.jrun;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class JRunOutputStream extends ServletOutputStream {

  public static int FlushSize = 4096;
  private boolean committed;
  private ByteArrayOutputStream bout;
  private JRunServletResponse res;
  private JRunConnection conn;

  /**
   * Headers are written on the first flush even if the buffer is empty, so flushing an empty
   * stream still commits.
   */
  private void flushBytes() throws IOException {
    if (! committed) {
      res.writeHeaders();
    }
    committed = true;
    if (bout.size() > 0) {
      byte [] buf = bout.toByteArray();
      conn.writeClient(buf, 0, buf.length);
      bout.reset();
    }
  }

  /**
   * Reports bytes pending, not buffer capacity.
   */
  public int getBufferSize() { return bout.size(); }

  public void close() throws IOException {
    finish();
  }

  public JRunOutputStream(JRunServletResponse res) {
    this.res = res;
    this.committed = false;
    bout = new ByteArrayOutputStream(FlushSize);
  }

  public boolean isCommitted() {
    return this.committed;
  }

  public void write (int b) throws IOException {
    bout.write(b);
    if (bout.size() >= FlushSize) {
      flush();
    }
  }

  /**
   * Discards pending bytes and clears committed, so the next flush writes headers again.
   */
  public void next() {
    bout.reset();
    this.committed = false;
  }

  public void flush() throws IOException {
    flushBytes();
  }

  public void init(JRunConnection connection) {
    this.conn = connection;
  }

  protected void finish() throws IOException {
    // Only before any flush does the buffered size equal the whole body: 500 bytes written then
    // close sends Content-Length 500.
    if (!committed && bout.size() > 0) {
      res.setContentLength(bout.size());
    }
    flush();
  }
}

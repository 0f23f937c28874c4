/*
 * Reads a classpath resource fully into memory and turns its bytes into an AWT Image through the
 * default Toolkit. A missing, empty or unreadable resource yields null, with a message printed to
 * standard error.
 */
package com.velberen.awt;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AWTUtils {

   public static Image getImage(Class clazz, String name) {

      byte[] imageData = null;
      try {

         InputStream is = clazz.getResourceAsStream(name);
         if (is == null) {
            System.err.println(clazz.getName() + "/" + name + " not found.");
            return null;
         }
         
         BufferedInputStream bis = new BufferedInputStream(is);
                 
         ByteArrayOutputStream buff = new ByteArrayOutputStream(1024);
         byte[] readbuff = new byte[1024];
         int readcnt = 0;
         // Copies the stream in 1024-byte chunks until read returns -1 at the end of the stream.
         while ( (readcnt = bis.read(readbuff)) > 0)
            buff.write(readbuff, 0, readcnt);
         bis.close();
         buff.flush();
         imageData = buff.toByteArray();
         // An empty resource is rejected here rather than being passed to createImage.
         if (imageData.length == 0) {
            System.err.println("warning: " + name + " is zero-length");
            return null;
         }
         
      } catch (IOException e) {
         System.err.println(e.toString());
         return null;
      }
      
      Toolkit tk = Toolkit.getDefaultToolkit();
      // The returned Image may still be loading, because the Toolkit decodes image data
      // asynchronously.
      return tk.createImage(imageData);
   }
}

/*
 * A Hashtable whose get and put are synchronized and simply pass through to Hashtable's own
 * versions.
 */
package com.velberen.util;

import java.util.Hashtable;

public class PersistantStore extends Hashtable
{
   public synchronized Object get(Object key){
      return super.get(key);
   }
   public synchronized Object put(Object key, Object value){
      return super.put(key, value);
   }
}

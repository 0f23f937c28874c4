/*
 * A first-in first-out queue of fixed size kept in a circular array: add writes at i and remove
 * reads at j, both wrapping around at the capacity, while len counts the stored items and decides
 * full and empty.
 */
package com.velberen.util;

public class Queue
{
   protected Object []data;
   // i: next slot to write, j: next slot to read
   protected int i, j, len;

   /**
    * The capacity stays fixed at in_sz; with a capacity of zero, every add throws
    * QueueFullException.
    */
   public Queue(int in_sz){
      data = new Object[in_sz];
   }

   public void add(Object in_obj) throws QueueFullException{
      if (len < data.length){
         data[i]= in_obj;
         i = (i + 1) % data.length;
         len += 1;
      } else {
         throw new QueueFullException();
      }
   }

   public boolean full(){
      return (len < data.length) ? false : true;
   }

   public boolean empty(){
      return (len > 0) ? false : true;
   }

   public Object remove() throws QueueEmptyException{
      Object ret;
      if (len > 0){
         ret = data[j];
         j = (j + 1 ) % data.length;
         len -= 1;
         return ret;
      } else {
         throw new QueueEmptyException();
      }
   }
}

package com.velberen.util;

/**
 * Fixed-size circular FIFO. len counts held elements, so a full queue where writeIndex equals
 * readIndex is told apart from an empty one.
 */
public class Queue
{
   protected Object []data;
   protected int writeIndex, readIndex, len;

   /**
    * With size 0, add always throws QueueFullException and remove always throws
    * QueueEmptyException.
    */
   public Queue(int in_sz){
      data = new Object[in_sz];
   }

   public void add(Object in_obj) throws QueueFullException{
      if (len < data.length){
         data[writeIndex]= in_obj;
         // Example: with capacity 3, after three adds and one remove, writeIndex is 0 and readIndex
         // is 1, so the next add reuses slot 0.
         writeIndex = (writeIndex + 1) % data.length;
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
         ret = data[readIndex];
         readIndex = (readIndex + 1 ) % data.length;
         len -= 1;
         return ret;
      } else {
         throw new QueueEmptyException();
      }
   }
}

/*
 * Two fixed instances, OUT and IN, act as a type-safe enumeration, and the private constructor
 * allows no others.
 */
package com.velberen.awt;

   public class Etching
   {
      public static final Etching OUT = new Etching();
      public static final Etching IN = new Etching();
      private Etching()
      {
      }

      public String toString()
      {
         return (this == OUT) ? getClass().getName() + "=OUT" : getClass().getName() + "=IN";
      }
   }

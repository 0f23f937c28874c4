package com.velberen.awt;

/**
* Assertion utility class.
* <p>Usage:
* <pre>
* Assert.notNull(myObj);
* Assert.notNull(myObj, "myObj may not be null");
* Assert.notFalse(i < nLen);
* Assert.notFalse(i < nLen, "i must be less than nLen");
* </pre>
* The behavior of these calls is to do nothing when the assertion is true,
* and to throw <code>IllegalArgumentException</code> when the assertion
* is false.
*/
class Assert
{
   /**Assert that the object is not null.
   * @param obj Object to test.
   */
   public static void notNull(Object obj)
      throws IllegalArgumentException
   {
      // Every check reports failure as IllegalArgumentException, so callers see it as a bad
      // argument.
      if (obj == null)
         throw new IllegalArgumentException("null argument");
   }

   /**Assert that the object is not null.
   * @param obj Object to test.
   * @param message Message to be output on the Exception if thrown.
   */
   public static void notNull(Object obj, String message)
      throws IllegalArgumentException
   {
      // The message is passed through unchanged. A null message gives an exception with no detail
      // text.
      if (obj == null)
         throw new IllegalArgumentException(message);
   }

   /**Assert that the boolean value is true.
   * @param cnd condition to be tested.
   */
   public static void notFalse(boolean cnd)
      throws IllegalArgumentException
   {
      // The caller has already evaluated the condition, so any side effects of the expression
      // happen whether or not the check fails.
      if (!cnd)
         throw new IllegalArgumentException("boolean expression false");
   }

   /**Assert that the boolean value is true.
   * @param cnd condition to be tested.
   * @param message Message to be output on the Exception if thrown.
   */
   public static void notFalse(boolean cnd, String message)
      throws IllegalArgumentException
   {
      if (!cnd)
         throw new IllegalArgumentException(message);
   }
}

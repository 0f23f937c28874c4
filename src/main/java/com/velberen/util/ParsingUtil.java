package com.velberen.util;

import java.util.Hashtable;

/**
 * Replaces macros written between two macro characters with values from a table. A doubled macro
 * character stands for one literal character.
 */
public class ParsingUtil
{
	public static void main(String argv[]){
		Hashtable macros = new Hashtable();
		macros.put("name", "Alex");
		macros.put("address", "100 Example Street");
		macros.put("phone", "555-0100");
		System.out.println(ParsingUtil.replaceMacros("My name is %name% and I work at %address% and call me at %phone%", '%', macros));
	}

	/**
	 * Returns the index of the first soughtChar that is not part of a doubled pair, searching from
	 * begin, or end if there is none. Example: in "a%%b%x%" with '%' it returns 4. A single
	 * soughtChar as the last character starts no macro, so "100%" gives end.
	 */
	public static int findSingleChar(String theString, int begin, int end, char soughtChar){
      char testChar;
      int location = end;
      boolean found = false;
      while (! found)
      {
         location = theString.indexOf(soughtChar, begin);
         if (location == -1 || location + 1 == theString.length())
            return end;
         testChar = theString.charAt(location + 1);
         if (testChar == soughtChar){
            begin = location + 2;
         } else {
            found = true;
         }
      }
      return location;
	}

	/**
	 * Appends the value for the name that starts after location. It returns the index just past
	 * the closing macro char, or where scanning stopped. Example: "%name%" at 0 returns 6. A name
	 * absent from values appends the text "null".
	 */
	private static int substituteMacro(StringBuffer buff, String originalString, char macroChar, Hashtable values, int location, int len){
		int parenCount = 0, i = 0;
		boolean groupClosed = false;
		char[] chars;
		String currentSearch;
		StringBuffer currentBuffer = new StringBuffer(255);
		chars = originalString.toCharArray();
		// Collect the macro name up to the closing macro char; a balanced
		// parenthesised group ends the name as well.
		i = location + 1;
		while (i < len && ((parenCount > 0) || (chars[i] != macroChar)) && !groupClosed){
			if ( (chars[i] == '(') && (chars[i-1] != '\\')){
				parenCount++;
			}
			if ( (chars[i] == ')') && (chars[i-1] != '\\')){
				parenCount--;
				if (parenCount == 0){
					groupClosed = true;
				}
			}
			currentBuffer.append(chars[i++]);
		}
		currentSearch = currentBuffer.toString();
		buff.append(values.get(currentSearch));
		return (i < len && chars[i] == macroChar) ? i + 1 : i;
	}

	/**
	 * Copies literal text with doubled macro chars collapsed, then substitutes each macro in turn.
	 * With main's table, "%name%" becomes "Alex" and "100%%" becomes "100%".
	 */
	public static String replaceMacros(String originalString, char macroChar, Hashtable values){
		boolean done = false;
		int begin = 0, len = originalString.length(), i = 0;
		StringBuffer buff = new StringBuffer();
		String currentSearch;
		do {
			i = ParsingUtil.findSingleChar(originalString, begin, len, macroChar);
			currentSearch = originalString.substring(begin, i);
			buff.append(ParsingUtil.removeDoubleChar(currentSearch, macroChar));
			if (i < len){
				begin = ParsingUtil.substituteMacro(buff, originalString, macroChar, values, i, len);
				if (begin >= len){
					// a macro ended up on the very end of the string which
					// is fine
					done = true;
				}
			} else {
				done = true;
			}
		} while (! done);
		return buff.toString();
	}

	/**
	 * Collapses each doubled pair to one character. The search resumes after the pair, so "%%%"
	 * becomes "%%".
	 */
	public static String removeDoubleChar(String originalString, char soughtChar){
		char[] parsed;
		int len, i = 0, removed = 0;
		Character myChar;
		String doubleChar;
		parsed = originalString.toCharArray();
		len = parsed.length;
		myChar = new Character(soughtChar);
		doubleChar = myChar.toString() + myChar.toString();
		while (i != -1 ){
			i = originalString.indexOf(doubleChar, i);
			if (i != -1){
				// positions in parsed lag behind originalString by the chars already removed
				len--;
				System.arraycopy(parsed, i + 1 - removed, parsed, i - removed, len - (i - removed));
				removed++;
				i += 2;
			}
		}
		return new String(parsed, 0, len);
	}
}

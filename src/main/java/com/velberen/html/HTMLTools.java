package com.velberen.html;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpUtils;

public class HTMLTools
{
  /**
   * Name to String[] of values. Throws IllegalArgumentException for a malformed query string.
   */
  public static Hashtable parseQueryString(String query)
  {
    return HttpUtils.parseQueryString(query);
  }

  /**
   * Splits text at any of delims, then each piece at its first sep, and adds the value to the
   * Vector stored under the name. The name is trimmed and the value is kept as it is, so
   * "Content-Type: text/html" gives "Content-Type" -> " text/html". Pieces without sep or with
   * an empty name are skipped. With decode set, name and value are URL-decoded.
   */
  public static void parseValues(Hashtable values, String text, String delims, char sep,
                                 boolean decode)
  {
    if(text == null)
    {
      return;
    }

    StringTokenizer st = new StringTokenizer(text, delims);
    while(st.hasMoreTokens())
    {
      String token = st.nextToken();
      int i = token.indexOf(sep);
      if(i == -1)
      {
        continue;
      }

      String name = token.substring(0, i).trim();
      String value = token.substring(i + 1);
      if(decode)
      {
        name = urlDecode(name);
        value = urlDecode(value);
      }
      if(name.length() == 0)
      {
        continue;
      }

      Vector v = (Vector) values.get(name);
      if(v == null)
      {
        v = new Vector();
        values.put(name, v);
      }
      v.addElement(value);
    }
  }

  /**
   * '+' becomes a space and %xx the character with that code. A '%' not followed by two hex
   * digits is kept as it is.
   */
  public static String urlDecode(String s)
  {
    if(s == null)
    {
      return null;
    }

    StringBuffer sb = new StringBuffer(s.length());
    int len = s.length();
    for(int i = 0; i < len; i++)
    {
      char c = s.charAt(i);
      if(c == '+')
      {
        sb.append(' ');
      }
      else if(c == '%' && i + 2 < len && Character.digit(s.charAt(i + 1), 16) != -1 &&
              Character.digit(s.charAt(i + 2), 16) != -1)
      {
        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      }
      else
      {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Reads the whole resource, one character per byte. On an error it is printed and the text
   * read so far is returned.
   */
  public static String copyURLToString(String url)
  {
    StringBuffer sb = new StringBuffer();
    InputStream in = null;

    try
    {
      in = new URL(url).openStream();
      byte[] buf = new byte[4096];
      int n;
      while((n = in.read(buf)) != -1)
      {
        sb.append(new String(buf, 0, n, "8859_1"));
      }
    }
    catch(IOException e)
    {
      System.err.println(e);
    }
    finally
    {
      if(in != null)
      {
        try
        {
          in.close();
        }
        catch(IOException e)
        {
        }
      }
    }

    return sb.toString();
  }
}

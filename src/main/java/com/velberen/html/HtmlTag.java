package com.velberen.html;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One parsed tag. ParseTag takes the tag text as HtmlStreamTokenizer gives it, without the angle
 * brackets: "A HREF=x", "/A" or "!--#INCLUDE file="x" --". Parameter names are lowercased and
 * values lose their quotes. A parameter without a value gets "".
 */
public class HtmlTag
{
  public static final int T_UNKNOWN = 0;
  public static final int T_FRAME = 38;
  public static final int T_FRAMESET = 39;
  public static final int T_PARAM = 74;
  public static final int T_SERVLET = 104;

  private static Hashtable tagTypes = new Hashtable();

  static
  {
    tagTypes.put("frame", new Integer(T_FRAME));
    tagTypes.put("frameset", new Integer(T_FRAMESET));
    tagTypes.put("param", new Integer(T_PARAM));
    tagTypes.put("servlet", new Integer(T_SERVLET));
  }

  private String name;
  private boolean endTag;
  private boolean comment;
  private int tagType;
  private Hashtable params = new Hashtable();
  private Vector paramKeys = new Vector();

  public static HtmlTag ParseTag(String text) throws HtmlException
  {
    if(text == null)
    {
      throw new HtmlException("no tag");
    }

    HtmlTag tag = new HtmlTag();
    String s = text.trim();

    if(s.startsWith("!--"))
    {
      tag.comment = true;
      s = s.substring(3);
      if(s.endsWith("--"))
      {
        s = s.substring(0, s.length() - 2);
      }
    }
    else if(s.startsWith("/"))
    {
      tag.endTag = true;
      s = s.substring(1);
    }

    int len = s.length();
    int i = 0;
    while(i < len && Character.isWhitespace(s.charAt(i)))
    {
      i++;
    }
    int start = i;
    while(i < len && !Character.isWhitespace(s.charAt(i)))
    {
      i++;
    }
    if(i == start)
    {
      throw new HtmlException("no tag name: " + text);
    }
    tag.name = s.substring(start, i);

    Integer type = (Integer) tagTypes.get(tag.name.toLowerCase());
    tag.tagType = (type == null || tag.comment) ? T_UNKNOWN : type.intValue();

    while(i < len)
    {
      // the parameter name ends at whitespace or '='
      while(i < len && Character.isWhitespace(s.charAt(i)))
      {
        i++;
      }
      start = i;
      while(i < len && s.charAt(i) != '=' && !Character.isWhitespace(s.charAt(i)))
      {
        i++;
      }
      String key = s.substring(start, i).toLowerCase();
      while(i < len && Character.isWhitespace(s.charAt(i)))
      {
        i++;
      }

      String value = "";
      if(i < len && s.charAt(i) == '=')
      {
        i++;
        while(i < len && Character.isWhitespace(s.charAt(i)))
        {
          i++;
        }
        if(i < len && (s.charAt(i) == '"' || s.charAt(i) == '\''))
        {
          // an unclosed quote runs to the end of the tag
          char quote = s.charAt(i++);
          start = i;
          while(i < len && s.charAt(i) != quote)
          {
            i++;
          }
          value = s.substring(start, i);
          if(i < len)
          {
            i++;
          }
        }
        else
        {
          start = i;
          while(i < len && !Character.isWhitespace(s.charAt(i)))
          {
            i++;
          }
          value = s.substring(start, i);
        }
      }

      if(key.length() > 0)
      {
        if(!tag.params.containsKey(key))
        {
          tag.paramKeys.addElement(key);
        }
        tag.params.put(key, value);
      }
    }

    return tag;
  }

  /**
   * One of the T_ constants; an end tag has the number of its start tag.
   */
  public int GetTagType()
  {
    return tagType;
  }

  public String GetParam(String key)
  {
    return (String) params.get(key);
  }

  /**
   * The lowercased parameter names in the order they appear.
   */
  public Enumeration GetParamKeys()
  {
    return paramKeys.elements();
  }

  public String toString()
  {
    if(endTag)
    {
      return "</" + name + ">";
    }

    StringBuffer sb = new StringBuffer(comment ? "<!--" : "<");
    sb.append(name);
    for(int i = 0; i < paramKeys.size(); i++)
    {
      String key = (String) paramKeys.elementAt(i);
      String value = (String) params.get(key);
      char quote = (value.indexOf('"') == -1) ? '"' : '\'';
      sb.append(" " + key + "=" + quote + value + quote);
    }
    sb.append(comment ? " -->" : ">");
    return sb.toString();
  }

  /**
   * Reads tokens up to the end tag, for example "</SERVLET>", matched ignoring case and with
   * nested tags of the same name counted. Returns the raw text read before the end tag, or all
   * the rest of the input if no end tag is found.
   */
  public static String getTagBody(HtmlStreamTokenizer tok, String endTag) throws IOException
  {
    String end = endTag.trim();
    if(end.startsWith("<"))
    {
      end = end.substring(1);
    }
    if(end.endsWith(">"))
    {
      end = end.substring(0, end.length() - 1);
    }
    end = end.trim();
    String startName = end.startsWith("/") ? end.substring(1).trim() : null;

    int from = tok.getReadPosition();
    int depth = 0;

    while(tok.NextToken() != HTMLTokenizer.TT_EOF)
    {
      if(tok.ttype != HTMLTokenizer.TT_TAG)
      {
        continue;
      }

      String s = tok.sval;
      if(s.equalsIgnoreCase(end))
      {
        if(depth == 0)
        {
          return tok.getRawText(from, tok.tokenStart);
        }
        depth--;
      }
      else if(startName != null && s.regionMatches(true, 0, startName, 0, startName.length()) &&
              (s.length() == startName.length() ||
               Character.isWhitespace(s.charAt(startName.length()))))
      {
        depth++;
      }
    }

    return tok.getRawText(from, tok.getReadPosition());
  }
}

package com.velberen.html;

import java.io.StringBufferInputStream;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Rewrites a frameset page as nested HTML tables, one table per frameset.
 */
public class HTMLFitting
{
  public static final String EOL = "\r\n";

  public static final int NO_MODE = 0;
  public static final int ROW_MODE = 1;
  public static final int COL_MODE = 2;

  /**
   * Frame sources are resolved against page_, the URL the HTML came from. Any exception is
   * printed and whatever was built so far is returned.
   */
  public static String buildTableFromFrameset(String originalHTML_, String page_)
  {
    StringBuffer buildBuffer = new StringBuffer();

    try
    {
      // StringBufferInputStream keeps only the low eight bits of each char.
      StringBufferInputStream in = new StringBufferInputStream(originalHTML_);
      HtmlStreamTokenizer tok = new HtmlStreamTokenizer(in);

      buildTable(buildBuffer, tok, null, NO_MODE, 0, false, page_);
    }
    catch(Exception exc)
    {
      exc.printStackTrace();
    }

    return buildBuffer.toString();
  }

  /**
   * Example: "50%, *" gives {"50%", "*"}. StringTokenizer skips empty pieces, so "" or ",,"
   * returns null.
   */
  public static String [] getRowColSizes(String tokenized)
  {
    Vector sizes = new Vector();
    StringTokenizer st = new StringTokenizer(tokenized, ",");

    while(st.hasMoreElements())
    {
      String value = ((String)st.nextElement()).trim();
      sizes.addElement(value);
    }

    if(sizes.size() == 0)
    {
      return null;
    }

    String [] s = new String[sizes.size()];
    for(int i = 0; i < sizes.size(); i++)
    {
      s[i] = (String)sizes.elementAt(i);
    }

    return s;
  }


  public static void main(String [] args)
  {
    final String u = args[0];

    String text = HTMLTools.copyURLToString(u);
    text = buildTableFromFrameset(text, u);
    System.out.println(text);

    System.exit(0);
  }

  /**
   * Each "src=", matched case-insensitively, must be followed by at least one character, or
   * charAt throws. Relative values are resolved against base_, the page's URL.
   */
  public static String convertRelativeLinks(String text_, String base_, String componentName)
    throws java.net.MalformedURLException
  {
    String converted = "";

    boolean done = false;
    boolean absolute = true;

    String text = text_;

    while(!done)
    {
      int index = text.toLowerCase().indexOf("src=");
      if(index == -1)
      {
        converted += text.substring(0, text.length());
        done = true;
        break;
      }
      else
      {
        index += 4;

        if(text.charAt(index) == '"')
        {
          index++;
        }

        converted += text.substring(0, index);

        absolute = text.regionMatches(true, index, "http", 0, 4);

        // relative links become the address the browser would have used
        if(!absolute)
        {
          int end = index;
          while(end < text.length() && "\"'> \t\r\n".indexOf(text.charAt(end)) == -1)
          {
            end++;
          }
          converted += new java.net.URL(new java.net.URL(base_), text.substring(index, end));
          index = end;
        }

        // Continuing from the value start always moves forward at least four characters, so the
        // loop ends.
        text = text.substring(index);
      }
    }

    return converted;
  }

  public static String getHTMLBody(String htmlIn)
  {
    int bodyStart = htmlIn.toLowerCase().indexOf("<body");

    if(bodyStart == -1)
    {
      return htmlIn;
    }

    // The offset is relative to bodyStart. Example: in "<html><body bgcolor=x>hi</body>"
    // bodyStart=6 and the offset is 15, so text starts at 6+1+15=22, giving "hi".
    int bodyTagEnd = htmlIn.substring(bodyStart, htmlIn.length()).indexOf(">");

    if(bodyTagEnd == -1)
    {
      return htmlIn;
    }

    int bodyTextStart = bodyStart + 1 + bodyTagEnd;

    int bodyTextEnd = htmlIn.toLowerCase().indexOf("</body>");

    // Without "</body>" the body runs to "</html>", or else to the end of the input.
    if(bodyTextEnd == -1)
    {
      bodyTextEnd = htmlIn.toLowerCase().indexOf("</html>");

      if(bodyTextEnd == -1)
      {
        bodyTextEnd = htmlIn.length();
      }
    }

    return htmlIn.substring(bodyTextStart, bodyTextEnd);
  }

  /**
   * Recursive: each opening frameset tag parses the following tags at a deeper level. A frameset
   * with neither rows nor cols keeps this level's mode and sizes.
   */
  private static void buildTable(StringBuffer sb_, HtmlStreamTokenizer in,
                                          String [] tokens, int mode,
                                          int index, boolean insideFrameset, String page_)
  {
    String componentText = null;

    try
    {
      while(true)
      {
        int newToken = in.NextToken();

        // The end of input ends every level of recursion.
        if( newToken== HTMLTokenizer.TT_EOF)
        {
          break;
        }

        int ttype = in.GetTokenType();

        // only tags are handled; text and comments are tossed out
        switch(ttype)
        {
          case HTMLTokenizer.TT_TAG:
                 HtmlTag htmlTag = HtmlTag.ParseTag(
                                              in.GetStringValue());

                 int tagType = htmlTag.GetTagType();
                 boolean closing = htmlTag.toString().toLowerCase().equals("</frameset>");

                 // Each frame or nested frameset opens the next cell of this level, which takes
                 // the next size.
                 if(((tagType == HtmlTag.T_FRAMESET && !closing) || (tagType == HtmlTag.T_FRAME)) && (mode != NO_MODE))
                 {
                   String heightwidth = null;

                   if(tokens != null && index < tokens.length)
                   {
                     heightwidth = tokens[index];
                   }
                   index++;

                   if(mode == ROW_MODE)
                   {
                     sb_.append("<TR VALIGN=\"top\"" +
                                (heightwidth != null ? " HEIGHT=\"" +
                                 heightwidth + "\" " : "") + "> <!-- Row -->" + EOL);
                     sb_.append("<TD>");
                   }
                   else if(mode == COL_MODE)
                   {
                     sb_.append("<TD" + (heightwidth != null ? " WIDTH=\"" +
                                heightwidth + "\" " : "") + "> <!-- Column -->" +
                                EOL);
                   }
                 }

                 if(tagType == HtmlTag.T_FRAMESET)
                 {
                   // close the table
                   if(closing)
                   {
                     sb_.append((mode == COL_MODE ? "</TR>" + EOL : "") + "</TABLE>" + EOL);
                     // return ends this level; the caller that opened the frameset then closes
                     // its cell.
                     return;
                   }
                   else
                   {
                     // start up a new table
                     String rowstring = htmlTag.GetParam("rows");
                     String colstring = htmlTag.GetParam("cols");
                     String bordercolor = htmlTag.GetParam("bordercolor");
  
                     sb_.append("<TABLE VALIGN=\"top\" CELLSPACING=\"0\" " +
                              "CELLPADDING=\"0\" BORDER=3 " +
                              ((bordercolor != null) ? "BORDERCOLOR=\"" + bordercolor + "\" " : "") +
                              ">" + EOL);
                     insideFrameset = true;
                     // the nested level gets its own mode and sizes; this level keeps its own
                     String [] childTokens = tokens;
                     int childMode = mode;
                     if(rowstring != null)
                     {
                       childMode = ROW_MODE;
                       childTokens = getRowColSizes(rowstring);
                     }
                     else if(colstring != null)
                     {
                       childMode = COL_MODE;
                       childTokens = getRowColSizes(colstring);
                     }

                     // in column mode the cells of the nested level share one row
                     if(childMode == COL_MODE)
                     {
                       sb_.append("<TR VALIGN=\"top\">" + EOL);
                     }

                     buildTable(sb_, in, childTokens, childMode, 0, insideFrameset, page_);
                   }
                 }
                 else if(tagType == HtmlTag.T_FRAME)
                 {
      
                   // get the component and copy it to local string...
                   System.err.println("\tMode: " + mode + " Count: " + index +
                              " " + htmlTag.toString());
                   java.net.URL url = new java.net.URL(new java.net.URL(page_), htmlTag.GetParam("src"));
                   componentText = HTMLTools.copyURLToString(url.toString());
                 
                   componentText = getHTMLBody(componentText);
                   componentText = convertRelativeLinks(componentText, url.toString(), "");

                   sb_.append(componentText + EOL + EOL);
                 }

                 // The cell closes after each frame or nested frameset; row mode closes its row
                 // too, giving one cell per row.
                 if(((tagType == HtmlTag.T_FRAMESET) ||
                    (tagType == HtmlTag.T_FRAME)) &&
                    (mode != NO_MODE))
                 {
                   sb_.append("</TD>" + (mode == ROW_MODE ? " </TR> <!--Closing row-->" : "") + EOL);
                 }
                 break;

          default:
                 break;
        }
      }
    }
    catch(Exception exc)
    {
      exc.printStackTrace();
    }
  }
}

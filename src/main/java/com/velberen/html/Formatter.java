/*
 * Builds an HTML fragment in a buffer. Plain text is escaped by encodeText, while tags and link
 * targets are written as given. One optional container (paragraph, blockquote or preformatted) and
 * one optional alignment wrap the contents. Each setter call replaces the earlier choice, and the
 * wrappers are applied only in toString, so they can be set before or after appending. toString
 * nests the container inside the alignment.
 */
package com.velberen.html;

public class Formatter implements HTML
{
  /**
   * The leading newline only breaks the HTML source; the BR tag makes the visible break.
   */
  static final String NEW_LINE = "\n<BR>";
  /**
   * Empty strings mean no wrapper, so toString adds nothing for an unset container or alignment.
   */
  private String containerTypeBeginingTags = "";
  private String containerTypeEndingTags = "";
  private String alignmentBeginingTags = "";
  private String alignmentEndingTags = "";
  private StringBuffer contents = new StringBuffer();

  public void alignCenter()
  {
    setAlignment("\n<CENTER>", "\n</CENTER>");
  }

  public void alignRight()
  {
    setAlignment("\n<DIV ALIGN=right>", "\n</DIV>");
  }

  public void makeBlockQuote()
  {
    setContainerType("\n<BLOCKQUOTE>", "\n</BLOCKQUOTE>");
  }

  public String toString()
  {
    return new StringBuffer()
        .append(alignmentBeginingTags)
        .append(containerTypeBeginingTags)
        .append(contents.toString())
        .append(containerTypeEndingTags)
        .append(alignmentEndingTags)
        .toString();
  }

  public Formatter(String initialText)
  {
    append(initialText);
  }

  public Formatter()
  {

  }

  public void appendHeading(String text, int headerLevel)
  {
    String header = "";
    String terminator = "";

    // A level outside 1 to 6 leaves both tags empty, so the text is still appended, escaped but
    // unmarked.
    switch (headerLevel)
    {
      default:
        break;
      case 1:
        header = "\n<H1>";
        terminator = "\n</H1>";
        break;
      case 2:
        header = "\n<H2>";
        terminator = "\n</H2>";
        break;
      case 3:
        header = "\n<H3>";
        terminator = "\n</H3>";
        break;
      case 4:
        header = "\n<H4>";
        terminator = "\n</H4>";
        break;
      case 5:
        header = "\n<H5>";
        terminator = "\n</H5>";
        break;
      case 6:
        header = "\n<H6>";
        terminator = "\n</H6>";

    }

    contents.append(header);
    contents.append(encodeText(text));
    contents.append(terminator);
  }

  /**
   * Appended without escaping, so the caller must supply complete markup.
   */
  public void appendHTMLTags(String text)
  {
    contents.append(text);
  }

  public void alignLeft()
  {
    setAlignment("\n<DIV ALIGN=left>", "\n</DIV>");
  }

  public void appendBold(String text)
  {
    contents.append("\n<B>");
    contents.append(encodeText(text));
    contents.append("\n</B>");
  }

  public final static String encodeText(String text)
  {
    // The buffer gets 16 spare characters because escaping only grows the text; for example,
    // "a<b&c" becomes "a&lt;b&amp;c".
    StringBuffer quotedText = new StringBuffer(text.length() + 16);

    char[] txt = text.toCharArray();

    for (int i = 0; i < txt.length; i++)
    {
      switch (txt[i])
      {
        default:
          quotedText.append(txt[i]);
          break;
        case '<':
          quotedText.append("&lt;");
          break;
        case '>':
          quotedText.append("&gt;");
          break;
        case '&':
          quotedText.append("&amp;");
          break;
      }
    }
    return quotedText.toString();
  }

  private void setContainerType(String beginTag, String endTag)
  {
    containerTypeBeginingTags = beginTag;
    containerTypeEndingTags = endTag;
  }

  public void makeParagraph()
  {
    setContainerType("\n<P>", "\n</P>");
  }

  public void appendItalic(String text)
  {
    contents.append("\n<I>");
    contents.append(encodeText(text));
    contents.append("\n</I>");
  }

  private void setAlignment(String beginTag, String endTag)
  {
    alignmentBeginingTags = beginTag;
    alignmentEndingTags = endTag;
  }

  public void makePreformatted()
  {
    setContainerType("\n<PRE>", "\n</PRE>");
  }

  public void append(String text)
  {
    contents.append(encodeText(text));
  }

  /**
   * Lets another Formatter, with its own wrappers, be nested as ready-made markup.
   */
  public void append(HTML html)
  {
    contents.append(html.toString());
  }

  public void appendLink(String linkText, String URL)
  {
    // The URL goes in verbatim, so the caller must give it already encoded; only the visible link
    // text is escaped.
    contents.append("<A HREF=\"");
    contents.append(URL);
    contents.append("\">");
    contents.append(encodeText(linkText));
    contents.append("</A>");
  }

  public void appendMailLink(String email)
  {
    // The address is written verbatim both in the href and as the shown text.
    contents.append("<A HREF=\"mailto:");
    contents.append(email);
    contents.append("\">");
    contents.append(email);
    contents.append("</A>");
  }

  public void appendLineBreak()
  {
    contents.append(NEW_LINE);
  }
}

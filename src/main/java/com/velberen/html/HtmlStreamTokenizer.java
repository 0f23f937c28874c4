package com.velberen.html;

import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * HTMLTokenizer over a byte stream. Each byte is one character (ISO-8859-1), which matches what
 * StringBufferInputStream produces. The characters read are kept so HtmlTag.getTagBody can
 * return the raw text between tags, and the newlines read are counted.
 */
public class HtmlStreamTokenizer extends HTMLTokenizer
{
  private RecordingReader raw;

  // offset in the raw text where the current token starts
  int tokenStart;

  public HtmlStreamTokenizer(InputStream in)
  {
    this(new RecordingReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1)));
  }

  private HtmlStreamTokenizer(RecordingReader reader)
  {
    super(reader);
    raw = reader;
  }

  /**
   * Returns one of the HTMLTokenizer.TT_ constants.
   */
  public int NextToken() throws IOException
  {
    int start = getReadPosition();
    nextToken();
    tokenStart = start;
    return ttype;
  }

  public int GetTokenType()
  {
    return ttype;
  }

  public String GetStringValue()
  {
    return sval;
  }

  /**
   * 1 plus the number of newlines read so far.
   */
  public int getCurrentLineNumber()
  {
    return raw.lines + 1;
  }

  /**
   * Offset in the raw text where the next token starts. A text token ends by reading the '<' of
   * the following tag and pushing it back, so that '<' is not counted as read.
   */
  int getReadPosition()
  {
    return raw.text.length() - (ttype == TT_TEXT ? 1 : 0);
  }

  String getRawText(int from, int to)
  {
    return raw.text.substring(from, to);
  }

  private static class RecordingReader extends FilterReader
  {
    StringBuffer text = new StringBuffer();
    int lines;

    RecordingReader(Reader in)
    {
      super(in);
    }

    public int read() throws IOException
    {
      int ch = in.read();
      if(ch != -1)
      {
        record((char) ch);
      }
      return ch;
    }

    public int read(char[] buf, int off, int len) throws IOException
    {
      int n = in.read(buf, off, len);
      for(int i = 0; i < n; i++)
      {
        record(buf[off + i]);
      }
      return n;
    }

    private void record(char ch)
    {
      text.append(ch);
      if(ch == '\n')
      {
        lines++;
      }
    }
  }
}

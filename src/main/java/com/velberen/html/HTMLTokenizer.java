package com.velberen.html;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * Tokenizes HTML
 */
public class HTMLTokenizer
{

    public static final int TT_EOF = -1;
    public static final int TT_TEXT = -2;
    public static final int TT_TAG = -3;
    public static final int TT_COMMENT = -4;

    public int ttype;
    public String sval;

    private PushbackReader reader;


    /**
     * Returns one of the TT_ constants and puts the token body, trimmed and without its angle
     * brackets, in sval. Example: "<!-- x -->" gives TT_COMMENT with sval "!-- x --".
     */
    public int nextToken() throws IOException
    {
        int ch;
        StringBuffer sb = new StringBuffer();
        int prevChar = -1;
        boolean inTag = false;
        boolean done = false;
        boolean firstChar = true;

        ttype = TT_TEXT;

        while (!done)
        {
            ch = reader.read();

            if (ch == -1)
            {
                // Characters collected before the end of input come back first as their own
                // token; TT_EOF follows on the next call.
                if (sb.length() == 0)
                    ttype = TT_EOF;
                done = true;
                break;
            }

            // a tag starts after some text: push the '<' back and
            // return the text collected so far.
            
            if (ttype == TT_TEXT && ch == '<' &&
                sb.length() > 0)
            {
                // Only the single '<' is pushed back, which fits within PushbackReader's default
                // one-character buffer.
                reader.unread(ch);

                done = true;
                break;
            }

            // A '<' inside a tag is kept as an ordinary character.
            if (ch == '<' && !inTag)
            {
                // a tag follows...
                ttype = TT_TAG;
                inTag = true;
                continue;
            }
            else if (ttype == TT_TAG && ch == '!' &&
                     firstChar == true)
            {
                // a comment follows - this overrides the tag setting.
                ttype = TT_COMMENT;
            }

            firstChar = false;

            // A '>' inside a comment that is not preceded by '-' is kept. Example: "<!-- a>b -->"
            // yields "!-- a>b --".
            if (ch == '>' && inTag == true &&
                (ttype == TT_TAG ||
                 (ttype == TT_COMMENT && (prevChar == '-' || !sb.toString().startsWith("!--")))))
            {
                // a tag followed by '>' means end of tag.
                // a comment must end with '->', a declaration such as <!DOCTYPE ...> at its '>'

                done = true;
                break;
            }

            sb.append((char) ch);
            prevChar = ch;
        }

        sval = sb.toString().trim();

        return ttype;
    }

    public HTMLTokenizer(Reader reader)
    {
        this.reader = new PushbackReader(reader);
    }

    public static void main(String [] args) throws Exception
    {
        if (args.length != 1)
        {
            System.out.println("must specify filename");
            System.exit(0);
        }

        String fname = args[0];

        BufferedReader reader =
            new BufferedReader(new FileReader(fname));

        HTMLTokenizer ht = new HTMLTokenizer(reader);

        while (ht.nextToken() != HTMLTokenizer.TT_EOF)
        {
            switch (ht.ttype)
            {
                case TT_COMMENT:
                    System.out.println("comment: " + ht.sval);
                    break;

                case TT_TAG:
                    System.out.println("tag: " + ht.sval);
                    break;

                case TT_TEXT:
                    // Whitespace-only text between tags is not printed.
                    if (!ht.sval.trim().equals(""))
                    {
                        System.out.println("text: " + ht.sval);
                    }
                    break;
            }
        }
    }
}

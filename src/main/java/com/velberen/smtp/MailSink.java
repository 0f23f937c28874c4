/*
 * Declares the callbacks a POP3 mail consumer implements: it supplies host and credentials,
 * verifies, processes fetched messages, reports status and chooses which messages to delete.
 */
package com.velberen.smtp;

import java.util.Hashtable;

public interface MailSink {

    /**
     * The five values are distinct powers of two (1, 2, 4, 8, 16), so they can be combined with
     * bitwise OR and tested with AND.
     */
    public final static int UPDATE = 1;
    public final static int GET_ALL = 2;
    public final static int GET_NEW = 4;
    public final static int DELETE = 8;
    public final static int DEL_ALL = 16;

    public abstract int verify(String pop3User, int numWait);

    public abstract void process(String myAddr, Hashtable messages);

    public abstract void handlerDone();

    public abstract int runNext();

    public abstract String pop3Pass();

    public abstract String pop3User();

    public abstract String pop3Host();

    public abstract void status(String msg);

    public abstract boolean remove();

    public abstract void numThere(int numMsgs);

    public String[] delWhich();

}

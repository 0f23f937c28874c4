/*
 * Declares what an outgoing message supplies for sending: sender, recipients, subject, MIME type,
 * host and a body writer, plus status and completion callbacks.
 */
package com.velberen.smtp;

import java.io.PrintStream;

public interface MailSource
{
	public abstract String name();
	public abstract String subject();
	public abstract String from();
	public abstract String[] to();
	public abstract String[] cc();
	public abstract String mimetype();
	public abstract void data(PrintStream os);
	public abstract void done(boolean success);
	public abstract void status(String msg);
	public abstract String host();
}

package com.velberen.util.timer;

/**
 * The TimerListener interface defines a method of receiving a periodic
 * timer tick notification.  An object that wants to be counted down periodically
 * should attach itself to a Timer.  See Timer class for details.
 */

public interface TimerListener
{
	/**
	 * Runs on the Timer thread and receives the constructor's object, or null.
	 */
	void TimerEvent(Object object);
}

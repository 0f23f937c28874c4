/*
 * Checked exception thrown by Queue.add when every slot of the queue is in use.
 */
package com.velberen.util;

public class QueueFullException extends Exception
{
}

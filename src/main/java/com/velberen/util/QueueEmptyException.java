/*
 * Checked exception thrown by Queue.remove when the queue holds no items.
 */
package com.velberen.util;

public class QueueEmptyException extends Exception
{
}

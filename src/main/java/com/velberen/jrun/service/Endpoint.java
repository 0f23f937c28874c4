/*
 * Base type for one incoming connection, which handlers must release when done.
 */
package com.velberen.jrun.service;

public abstract class Endpoint {
	public abstract void release();
}

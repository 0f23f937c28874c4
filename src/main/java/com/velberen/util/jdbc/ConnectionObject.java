/*
 * Pairs a JDBC connection with usage-tracking fields and a check of whether it can be handed out.
 */
package com.velberen.util.jdbc;

import java.sql.Connection;

class ConnectionObject
{
	public Connection con;
	public boolean inUse;
	public long lastAccess;
	public int useCount;

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("Connection=").append(con)
		.append(",inUse=").append(inUse)
		   .append(",lastAccess=").append(lastAccess)
		   .append(",useCount=").append(useCount);
		return buf.toString();
	}
	
	public boolean isAvailable()
	{
		boolean avail = false;
		try
		{
			// An exception from isClosed leaves avail false, so a connection whose state cannot be
			// read counts as unavailable.
			if(con != null && ! inUse && ! con.isClosed())
			{
				avail = true;
			}
		}
		catch(Exception e){}
		return avail;
	}
}

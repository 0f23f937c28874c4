package com.velberen.jrun.service.web;

/**
 * This is a per-request access-log record. code and len start at 0, so a request that never writes
 * a status or data logs zeros.
 */
class LogEntry {
	// c'tor
	public LogEntry (String ip, String req) {
		this.ip = ip;
		this.req = req;
	}
	// get requested
	public String getRequest() {
		return req;
	}	
	// get IP from request
	public String getIP() {
		return ip;
	}	
	// holds HTTP status code, e.g.
	// 200 OK
	// 401 Unauthorized
	// 404 Not Found
	// 500 Server Error
	int code = 0;
	public void setStatus (int code) {this.code = code;}
	public int getLength() {return len;}
	// holds amount of transferred data in byte
	int len = 0;
	public int getCode() {return code;}
	/**
	 * This replaces the length; callers add to the current value themselves.
	 */
	public void setLength(int len) {this.len = len;}
	// dotted IP Address
	String ip;
	// HTTP request line like "GET /WEB-INF/index.html HTTP/1.1"
	String req;
}

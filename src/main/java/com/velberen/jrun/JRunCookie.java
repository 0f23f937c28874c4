/*
 * A servlet Cookie that also keeps its value split into key=value sub-keys, joined by "&", in a
 * Properties table. The table is filled either by parsing a value (the Cookie-copying constructor,
 * or setValue with parse true) or by addSubKey, which also appends to the raw value so the two
 * stay in step. get() returns the raw value, get(key) one sub-key, and HasKeys tells whether any
 * sub-key is recorded.
 */
package com.velberen.jrun;

import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;

public class JRunCookie extends Cookie {

  Properties subKeys = new Properties();

  /**
   * Splits "a=1&b=2" into a→1 and b→2; a piece that does not yield exactly two "=" tokens, such as
   * "flag" or "a=b=c", is dropped, and a repeated key keeps its last value.
   */
  private void parseForSubKeys(String val) {
    if (val == null) return;
    StringTokenizer st = new StringTokenizer(val, "&");
    while (st.hasMoreTokens()) {
      StringTokenizer st2 = new StringTokenizer(st.nextToken(), "=");
      if (st2.countTokens() == 2) {
        String key = st2.nextToken();
        String nextval = st2.nextToken();
        subKeys.put(key, nextval);
      }
    }
  }
  public void setValue(String val, boolean parse) {
    super.setValue(val);
    // A fresh table drops sub-keys from the old value; with parse false the cookie has no sub-keys
    // even if val contains some.
    subKeys = new Properties();
    if (parse) parseForSubKeys(val);
  }
  public String get(){
    return super.getValue();
  }
  public String get(String key) {
    return subKeys.getProperty(key);
  }
  public String toString() {
    return getValue();
  }
  /**
   * Null comment, domain and path are skipped so this cookie's defaults stay; max age, secure flag
   * and version are always copied.
   */
  public JRunCookie(Cookie c, boolean parseSubKeys) {
    this(c.getName(), c.getValue());
    if (parseSubKeys)
      parseForSubKeys(c.getValue());
    if (c.getComment() != null) setComment(c.getComment());
    if (c.getDomain() != null) setDomain(c.getDomain());
    if (c.getPath() != null) setPath(c.getPath());
    setMaxAge(c.getMaxAge());
    setSecure(c.getSecure());
    setVersion(c.getVersion());
  }
  public JRunCookie(Cookie c) {
    this(c, true);
  }
  public JRunCookie(String cookieName, String key, String value) {
    super(cookieName, key + "=" + value);
    subKeys.put(key, value);
  }

  public JRunCookie(String cookieName, String cookieValue) {
    super(cookieName, cookieValue);
  }
  /**
   * Appends with "&" only when a sub-key already exists, otherwise the raw value is replaced: a
   * plain value "x" then ("a","1") gives "a=1", then ("b","2") gives "a=1&b=2".
   */
  public void addSubKey(String key, String value) {
    if (!HasKeys()) {
      super.setValue(key + "=" + value);
    } else {
      super.setValue(super.getValue() + "&" + key + "=" + value);
    }
    subKeys.put(key, value);
  }
  /**
   * Reflects the sub-key table, not whether the raw value contains "=".
   */
  public boolean HasKeys() {
    if (subKeys.isEmpty()) {
      return false;
    }
    return true;
  }

}

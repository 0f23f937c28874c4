/*
 * Collects response cookies and, on commit, writes them as header lines into the shared
 * MultiKeyContainer; the static getCookies methods parse request Cookie headers back into Cookie
 * objects. A version-1 cookie produces both a Set-Cookie2 and a Set-Cookie line, any other only
 * Set-Cookie. The first cookie committed also adds a Cache-Control entry and, if none exists, an
 * Expires header, guarded by addedCacheControl so it happens once per instance. cookieList is
 * never cleared, so calling commit again writes every earlier cookie again.
 */
package com.velberen.jrun;

import com.velberen.util.MultiKeyContainer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.Cookie;

public class JRunCookieUtils {

  private Vector cookieList;
  private boolean addedCacheControl = false;
  private MultiKeyContainer headers = null;

  private static String parseDate(String date) {
    StringTokenizer  st = new StringTokenizer(date, " ");
    String day = st.nextToken();
    String month = st.nextToken();
    String dayOfMonth = st.nextToken();
    String time = st.nextToken();
    st.nextToken();
    String year = st.nextToken();
    return day + ", " +  dayOfMonth + "-" + month + "-" + year + " " + time + " " + "GMT";
  }

  public JRunCookieUtils(MultiKeyContainer headers) {
    this.headers = headers;
    cookieList = new Vector();
  }
  public void add(Cookie c) {
    cookieList.addElement(c);
  }

  /**
   * Attributes whose value is null are left out. A negative max age omits expires, giving a
   * session cookie; zero sets expires one year before now so the client drops the cookie; a
   * positive value adds that many seconds to the current GMT time, e.g. 3600 gives one hour ahead,
   * formatted with US month and day names.
   */
  private void addVers0(Cookie cookie) {
    String line = cookie.getName() + "=" + cookie.getValue();

    line += AVPair("domain", cookie.getDomain());
    if (cookie.getSecure()) {
      line += ";Secure";
    }
    int maxAge = cookie.getMaxAge();
    if (maxAge >= 0) {  
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      if (maxAge == 0) {
        cal.add(Calendar.YEAR, -1);
      } else {
        cal.add(Calendar.SECOND, maxAge);
      }
      DateFormat fmt = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
      fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
      String fmtdate = fmt.format(cal.getTime());
      line += AVPair("expires", fmtdate);
    }
    line += AVPair("path", cookie.getPath());

    headers.add("Set-Cookie", line);

  }

  private String wrapQuote(String str) {
    char c;
    boolean needQuote = false;
    int len = str.length();
    for (int i = 0; i < len; i++) {
      c = str.charAt(i);
      if ((c < 32) || (c >= 127) || ("()<>@,;:\\\"/[]?={} \t".indexOf(c) != -1)) {
        needQuote = true;
        break;
      }
    }
    if (needQuote) {
      return "\"" + str + "\"";
    } else {
      return str;
    }
  }


  // Cookie parser
  private static void parseCookieString(String cookieStr, Vector vec) {

    // Both "," and ";" separate entries, so "a=1; b=2" and "a=1, b=2" yield the same two cookies.
    StringTokenizer st = new StringTokenizer(cookieStr, ",;");
    // $-attributes apply to the cookie parsed before them
    Cookie cookie = null;
    int version = 0;
    while (st.hasMoreTokens()) {
      String val = null;
      String token = st.nextToken();
      StringTokenizer st2 = new StringTokenizer(token, "=");
      String cName = st2.nextToken().trim();
      if (st2.hasMoreTokens()) {
        // nextToken("") returns the rest of the token including its leading "=", which
        // substring(1) drops, so "a=b=c" yields value "b=c"; a name with no "=" keeps a null
        // value.
        val = st2.nextToken("").substring(1).trim();
      }

      // The version applies to the cookie just parsed and all later ones; a missing or non-numeric
      // value makes parseInt throw, ending the parse of this string.
      if (cName.equalsIgnoreCase("$version")) {
        // version given ...
        version = Integer.parseInt(val);
        if (cookie != null) {
          cookie.setVersion(version);
        }
      }

      // Trace of "$Version=1; a=x; $Path=/p": version becomes 1, cookie a is created with version
      // 1, then /p becomes its path.
      if (! cName.startsWith("$")) {
        cookie = new Cookie(cName, val);
        cookie.setVersion(version);
        vec.addElement(cookie);
      } else {
        if ((cName.equalsIgnoreCase("$path")) && (cookie != null)) {
          cookie.setPath(val);
        } else if ((cName.equalsIgnoreCase("$domain")) && (cookie != null)) {
          cookie.setDomain(val);
        }
      }
    }
  }
  /**
   * MaxAge is always written; a negative value is written as is and also adds "discard", e.g. -1
   * gives "; MaxAge=-1; discard".
   */
  private void addVers1(Cookie cookie) {
    String line = cookie.getName() + "=" + cookie.getValue();
    line += AVPair("version", "1");
    line += AVPair("comment", cookie.getComment());
    line += AVPair("path", cookie.getPath());
    line += AVPair("domain", cookie.getDomain());
    if (cookie.getSecure()) {
      line += "; secure";
    }
    int maxAge = cookie.getMaxAge();
    line += AVPair("MaxAge", "" + maxAge);
    if (maxAge < 0) {
      line += "; discard";
    }
    headers.add("Set-Cookie2", line);
  }

  public Vector getCookieList(){ 
    return cookieList;
  }

  /**
   * A null value yields an empty string so the attribute is omitted.
   */
  private String AVPair(String attr, String val) {
    if (val == null) {
      return "";
    }
    return "; " + attr + "=" + val;
  }
  /**
   * Returns null both when there is no Cookie header and when nothing parsed, never an empty
   * array. A header that throws is logged to stderr and skipped, but cookies it produced before
   * the failure remain.
   */
  public static Cookie[] getCookies(MultiKeyContainer headers) {
    Cookie[] retval = null;

    String[] cookieArr = headers.get("Cookie");
    if (cookieArr == null) {
      return null;
    }

    Vector vec = new Vector();
    for (int i = 0; i < cookieArr.length; ++i) {
      try {
        parseCookieString(cookieArr[i], vec);
      } catch (Exception e) {
        System.err.println("getCookies: bad cookie (" + cookieArr[i] + ") " + e.toString());
      }
    }
    if (vec.size() > 0) {
      retval = new Cookie[vec.size()];
      for (int i = 0; i < vec.size(); ++i) {
        retval[i] = (Cookie) vec.elementAt(i);
      }
    }
    return retval;
  }
  /**
   * Unlike the header version, parse exceptions reach the caller.
   */
  public static Cookie[] getCookies(String cookies) {
    Cookie[] retval = null;
    if (cookies == null) return null;

    Vector vec = new Vector();
    parseCookieString(cookies, vec);
    
    if (vec.size() > 0) {
      retval = new Cookie[vec.size()];
      for (int i = 0; i < vec.size(); ++i) {
        retval[i] = (Cookie) vec.elementAt(i);
      }
    }
    return retval;
  }  
  public void commit() {
    Enumeration enumer = this.cookieList.elements();
    while (enumer.hasMoreElements()) {
      Cookie c = (Cookie) enumer.nextElement();
      if (c.getVersion() == 1) {
        addVers1(c);
        addVers0(c);
      } else {
        addVers0(c);
      }
      if (! addedCacheControl) {
        addedCacheControl = true;
        boolean alreadyHave = false;
        // Only the exact value no-cache="set-cookie" counts as already present; any other
        // Cache-Control values still get the entry added.
        String[] hdrs = headers.get("Cache-Control");
        if (hdrs != null) {
          for (int x = 0; x < hdrs.length; x++) {
            if (hdrs[x].equals("no-cache=\"set-cookie\"")) {
              alreadyHave = true;
              break;
            }
          }
        }
        if (!alreadyHave) {
          headers.add("Cache-Control", "no-cache=\"set-cookie,set-cookie2\"");
          if (headers.get("Expires") == null) {
            // put is used only after checking that no Expires exists, so an existing one is never
            // replaced.
            headers.put("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
          }
        }
      }
    }
  }
};

/*
 * Static helpers for a servlet engine: reading the charset from a Content-Type value, converting
 * between bytes and strings with a fallback for runtimes that lack the newer String methods, and
 * resolving a request URI against the mapping rules in JRunProperties. mapRequest runs a prefix
 * pass first, and runs a suffix pass only when no prefix rule matched or the match chose the file
 * servlet.
 */
package com.velberen.jrun;

public class JRunUtils {
    private static final String CHAR_ENCODING_KEY = "charset=";

    /**
     * Takes the text after the first case-sensitive "charset=" up to the next ";", untrimmed, so
     * "text/html; charset=UTF-8; x=y" gives "UTF-8". A null type, or one without the key, gets the
     * ISO-8859-1 default.
     */
    public static String getCharEncoding(String contentType) {
        String result;
        // Get charset if set, otherwise use ISO-8859-1
        if (contentType != null && (contentType.indexOf(CHAR_ENCODING_KEY) != -1)) {
            result = contentType.substring(contentType.indexOf(CHAR_ENCODING_KEY) + CHAR_ENCODING_KEY.length());

            int index = result.indexOf(";");

            if (index > -1) {
                result = result.substring(0, index);
            }
        } else {
            result = "ISO-8859-1";
        }

        return result;
    }

    /**
     * Decodes with the platform default charset. If that constructor is missing at run time, the
     * deprecated form is used, which sets each char's high byte to 0.
     */
    public static String getString(byte b[]) {
        String result;
        try {
            result = new String(b);
        } catch (NoSuchMethodError err) {
            result = new String(b, 0);
        }
        return result;
    }

    /**
     * Returns four strings: prefix + mapped path + suffix, the match type, the rule and the
     * invoker name. When nothing matches, it returns the unchanged URI followed by three empty
     * strings. URI must be non-null.
     */
    public static String[] mapRequest(JRunProperties jrunProperties, String URI, String prefix, String suffix) {
        String pathInfo = null;
        String type = null;
        String mapping = null;
        String invoker = null;
        String originalUri = new String(URI);
        String longestPrefix = "";

        int mappings = jrunProperties.getMappingsCount();

        // Prefix mappings
        for (int x = 0; x < mappings; x++) {
            String mappingRule = jrunProperties.getMappingsRule(x);

            // Prefix rules are those without a leading "*". A trailing "*" is dropped, and the
            // stripped rule is also the key passed to getMappingsValue.
            if (!mappingRule.startsWith("*")) {
                if (mappingRule.endsWith("*")) {
                    mappingRule = mappingRule.substring(0, mappingRule.length() - 1);
                }

                if (URI.toLowerCase().startsWith(mappingRule.toLowerCase())) {
                    // Keeps the longest matching rule. On equal length the earlier index wins,
                    // because the test is strictly greater.
                    if ((pathInfo == null) || (mappingRule.length() > longestPrefix.length())) {
                        pathInfo = URI.substring(mappingRule.length());

                        // A non-invoker target is placed in front of the remainder: rule "/foo"
                        // mapped to "bar" with URI "/foo/x" gives "/bar/x".
                        if (!jrunProperties.getMappingsValue(mappingRule).equals("invoker")) {
                            pathInfo = "/" + jrunProperties.getMappingsValue(mappingRule) + pathInfo;
                            type = "prefix";
                            mapping = mappingRule;
                            invoker = jrunProperties.getMappingsValue(mappingRule);
                            longestPrefix = mappingRule;
                        } else {
                            // The remainder stays as the path, and its first segment becomes the
                            // servlet name: rule "/servlet/" with "/servlet/Snoop/extra?q=1" gives
                            // path "Snoop/extra?q=1" and invoker "Snoop".
                            type = "prefix-root";
                            mapping = mappingRule;
                            invoker = pathInfo;
                            longestPrefix = mappingRule;

                            if (invoker.startsWith("/")) {
                                invoker = invoker.substring(1);
                            }

                            int slash = invoker.indexOf("/");

                            if (slash != -1) {
                                invoker = invoker.substring(0, slash);
                            }

                            int qMark = invoker.indexOf("?");

                            if (qMark != -1) {
                                invoker = invoker.substring(0, qMark);
                            }
                        }
                    }
                }
            }
        }

        // Null means no servlet found using "prefix";
        // a request mapped to the "file" servlet is also checked against the suffix mappings
        if ((pathInfo == null) || invoker.equals("file")) {
            // Suffix mappings
            for (int x = 0; x < mappings; x++) {
                String mappingRule = jrunProperties.getMappingsRule(x);

                // Extension check
                if (mappingRule.startsWith("*")) {
                    String suffixRule = mappingRule.substring(1);

                    String curURI = URI;
                    int qMark;

                    if ((qMark = curURI.indexOf("?")) != -1) {
                        curURI = curURI.substring(0, qMark);
                    }

                    int dot;

                    // The extension runs from the first dot to the next slash, so "/a.b/c.jsp"
                    // yields ".b". The comparison is case-sensitive.
                    if ((dot = curURI.indexOf('.')) != -1) {
                        String ext = curURI.substring(dot);

                        int slash = ext.indexOf("/");

                        if (slash != -1) {
                            ext = ext.substring(0, slash);
                        }

                        // There is no break, so when several suffix rules match, the last one in
                        // index order wins.
                        if (suffixRule.equals(ext)) // we have a match based on extension
                        {
                            if (jrunProperties.getMappingsValue(mappingRule).equals("invoker")) {
                                pathInfo = curURI;
                                type = "suffix";
                                mapping = mappingRule;
                                // ext starts at the first dot, so indexOf finds that dot:
                                // "/dir/Snoop.srv" gives invoker "dir/Snoop".
                                invoker = curURI.substring(0, curURI.indexOf(ext));

                                if (invoker.startsWith("/")) {
                                    invoker = invoker.substring(1);
                                }
                            } else {
                                // The query is cut off here, unlike in prefix results: value "jsp"
                                // with "/a/b.jsp?x" gives "/jsp/a/b.jsp".
                                pathInfo = "/" + jrunProperties.getMappingsValue(mappingRule) + curURI;
                                type = "suffix";
                                mapping = mappingRule;
                                invoker = jrunProperties.getMappingsValue(mappingRule);
                            }
                        }
                    }
                }
            }
        }

        if (pathInfo == null) {
            // Not mapped: return the original URI unchanged.
            return new String[]{originalUri, "", "", ""};
        } else {
            if (mapping.endsWith("/")) {
                mapping = mapping.substring(0, mapping.length() - 1);
            }

            return new String[]{prefix + pathInfo + suffix, type, mapping, invoker};
        }
    }

    /**
     * Encodes with the platform default charset. The fallback keeps only the low byte of each
     * char.
     */
    public static byte[] getBytes(String str) {
        byte b[] = null;

        try {
            b = str.getBytes();
        } catch (NoSuchMethodError err) {
            b = new byte[str.length()];
            str.getBytes(0, str.length(), b, 0);
        }

        return b;
    }



}

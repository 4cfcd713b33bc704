/*
 * Static helpers for XML text: pattern replacement, escaping and unescaping of five basic XML
 * entities, conversion of text to a boxed value by target class, and an entity resolver that
 * yields empty input. The parser above uses fromXML(String) to decode string values.
 */
package ss.itunes;

import java.io.StringBufferInputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLUtil {
    /**
     * Replaces every occurrence of a pattern in a string.
     * 
     * @param aInput
     *            The input string.
     * @param aOldPattern
     *            The pattern to replace.
     * @param aNewPattern
     *            The replacement.
     * @return the string with the replacement applied
     */
    public static String gsub(String aInput, String aOldPattern, String aNewPattern) {
        // An empty pattern would match at every index and never advance, so it is rejected.
        if (aOldPattern.equals("")) {
            throw new IllegalArgumentException("Old pattern must have content.");
        }
        final StringBuffer result = new StringBuffer();
        int startIdx = 0;
        int idxOld = 0;
        // Matches are non-overlapping and found left to right, e.g. gsub("aaa", "aa", "b") gives
        // "ba".
        while ((idxOld = aInput.indexOf(aOldPattern, startIdx)) >= 0) {
            result.append(aInput.substring(startIdx, idxOld));
            result.append(aNewPattern);
            startIdx = idxOld + aOldPattern.length();
        }
        result.append(aInput.substring(startIdx));
        return result.toString();
    }

    public static String toXML(String str) {
        // '&' is escaped first, so the ampersands added by later entities are not escaped again.
        str = gsub(str, "&", "&amp;");
        str = gsub(str, "<", "&lt;");
        str = gsub(str, ">", "&gt;");
        str = gsub(str, "\"", "&quot;");
        str = gsub(str, "'", "&#39;");

        return str;
    }

    public static String fromXML(String str) {
        str = gsub(str, "&amp;", "&");
        str = gsub(str, "&lt;", "<");
        str = gsub(str, "&gt;", ">");
        str = gsub(str, "&quot;", "\"");
        str = gsub(str, "&#39;", "'");
        // Also maps the numeric form of '&'.
        str = gsub(str, "&#38;", "&");

        return str;
    }

    /**
     * Picks a parser by target class; classes not listed return null, and an enum name with no
     * matching constant throws.
     */
    public static Object fromXML(final String str, final Class rtrnClass) {                
        if (rtrnClass.isEnum()) {
            return Enum.valueOf(rtrnClass, str);
        } else if (rtrnClass.equals(String.class)) {
            return fromXML(str);
        } else if (rtrnClass.equals(int.class) || rtrnClass.equals(Integer.class)) {
            return new Integer(Integer.parseInt(str));
        } else if (rtrnClass.equals(long.class) || rtrnClass.equals(Long.class)) {
            return new Long(Long.valueOf(str).longValue());
        } else if (rtrnClass.equals(boolean.class)) {
            // Any text other than "true", ignoring case, gives false.
            return new Boolean(Boolean.valueOf(str).booleanValue());
        } else if (rtrnClass.equals(Boolean.class)) {
            return Boolean.valueOf(str);
        } else if (rtrnClass.equals(float.class) || rtrnClass.equals(Float.class)) {
            return new Float(Float.valueOf(str).floatValue());
        } else if (rtrnClass.equals(double.class) || rtrnClass.equals(Double.class)) {
            return new Double(Double.valueOf(str).doubleValue());
        }

        return null;
    }

    public static class NoOpEntityResolver implements EntityResolver {
        public InputSource resolveEntity(String publicId, String systemId) {
            // External entities resolve to an empty stream, so nothing is fetched.
            return new InputSource(new StringBufferInputStream(""));
        }
    }
}

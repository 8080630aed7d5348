/*
 * Static string helpers: null-aware equality, Base64 through Bouncy Castle, hex output, joining,
 * trimming, camel-casing and a case-blind suffix test. The hex variants all pass through
 * formatHex, which counts bytes to decide where separators and line breaks go before each
 * two-digit value.
 */
package app.cert;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;

public final class StringUtils {

    public static final Charset UTF8 = Charset.forName("UTF-8");

    public static boolean objectsEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static String encodeBase64(byte[] raw) {
        return new String(Base64.encode(raw), UTF8);
    }

    public static byte[] decodeBase64(String s) {
        return Base64.decode(s);
    }

    public static String toSpacedHex(byte[] bytes) {
        return toFormattedHex(bytes, false, " ", "\n");
    }

    public static String toHex(byte[] bytes) {
        return formatHex(bytes, false, -1, null, -1, null);
    }

    public static String toFormattedHex(byte[] bytes, boolean fUpper, String separator, String lineSeparator) {
        int lineLen = 0;
        // Line breaks every 16 bytes are turned on only when a non-empty line separator is given;
        // otherwise lineLen stays 0, which formatHex treats as no line breaks.
        if (lineSeparator != null && lineSeparator.length() > 0) {
            lineLen = 16;
        }
        return formatHex(bytes, fUpper, 1, separator, lineLen, lineSeparator);
    }

    public static String formatHex(byte[] bytes, boolean fUpper, int separatorInterval,
            String separator, int lineInterval, String lineSeparator) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Both counters start at -1, so the first byte moves them to 0 and gets no separator in
        // front; with interval 1 and separator " ", the bytes 0A 0B give "0a 0b".
        int unflushedLineChars = -1;
        int unflushedSeparatorChars = -1;
        for (byte b : bytes) {
            if (lineInterval > 0) {
                if (++unflushedLineChars == lineInterval) {
                    unflushedLineChars = 0;
                    // Setting the separator counter back to -1 after a line break keeps a
                    // separator off the start of each new line, so the 17th byte comes straight
                    // after the line separator.
                    unflushedSeparatorChars = -1;
                    sb.append(lineSeparator);
                }
            }
            if (separatorInterval > 0) {
                if (++unflushedSeparatorChars == separatorInterval) {
                    unflushedSeparatorChars = 0;
                    sb.append(separator);
                }
            }

            int v = b & 0xff;
            // Values below 0x10 get a leading zero, so each byte always takes exactly two hex
            // digits.
            if (v < 0x10) {
                sb.append('0');
            }
            String s = Integer.toHexString(v);
            if (fUpper) {
                s = s.toUpperCase();
            }
            sb.append(s);
        }
        return sb.toString();
    }

    public static String join(List<?> elements, String separator) {
        StringBuilder sb = new StringBuilder();
        Iterator<?> iterator = elements.iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next());
            if (iterator.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static String trimTrailing(String string) {
        // Drops trailing characters with code 32 or below, which covers spaces and control
        // characters. An all-whitespace string gives "", and when nothing is removed the same
        // instance is returned.
        int end = string.length() - 1;
        while (end >= 0 && string.charAt(end) <= 32) {
            end--;
        }
        if (end != string.length() - 1) {
            return string.substring(0, end + 1);
        }
        return string;
    }

    public static String toCamelCase(String s) {
        if (s == null) {
            return s;
        }
        s = s.toLowerCase();
        String[] parts = s.split("_");
        // Input with no underscores is only lower-cased. Otherwise empty segments from doubled
        // underscores are skipped, so "KEY__USAGE" becomes "keyUsage".
        if (parts.length <= 1) {
            return s;
        }
        StringBuilder sb = new StringBuilder(parts[0]);
        for (int i = 1;  i < parts.length; i++) {
            String part = parts[i];
            if (part.length() > 0) {
                sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return sb.toString();
    }

    /**
     * Case-insensitive version of {@code String.endsWith()}.
     * @param str string to test
     * @param suffix expected suffix
     * @return true if {@code str} ends with {@code suffix}
     */
    public static boolean endsWithIgnoreCase(String str, String suffix) {
        int suffixLength = suffix.length();
        // A suffix longer than str makes the offset negative, and regionMatches returns false for
        // that.
        return str.regionMatches(true, str.length() - suffixLength, suffix, 0, suffixLength);
    }

    public static final String LINE_SEPARATOR;

    // First non-null of the system line separator and "\n".
    static {
        // System.getProperty returns null when the property is not set, and "\n" is used in that
        // case.
        String separator = null;
        for (String s : new String[] { System.getProperty("line.separator"), "\n" }) {
            if (s != null) {
                separator = s;
                break;
            }
        }
        LINE_SEPARATOR = separator;
    }

}

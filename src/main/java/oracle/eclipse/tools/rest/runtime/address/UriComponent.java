/*
 * Percent-encodes and decodes address components. Each Type lists what a component allows beyond
 * the unreserved characters. contextualEncode escapes everything else as UTF-8 bytes and keeps
 * existing escapes, plus template variables when asked. decode turns runs of "%XX" escapes back
 * into UTF-8 text. decodeQuery splits a query string into an ordered map of names to values, with
 * optional decoding.
 */
package oracle.eclipse.tools.rest.runtime.address;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.eclipse.tools.rest.runtime.util.StringUtil;

/**
 * Percent-encoding and decoding of the components of an address, following RFC 3986.
 */
final class UriComponent {

    /**
     * The RFC 3986 sub-delimiters, shared by most component types.
     */
    private static final String SUB_DELIMS = "!$&'()*+,;=";

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * The components, each with the characters it allows besides letters, digits and "-._~".
     */
    enum Type {
        PATH_SEGMENT(SUB_DELIMS + ":@"),
        QUERY(SUB_DELIMS + ":@/?"),
        /** A query name or value: '&', '=' and '+' are encoded too. */
        QUERY_PARAM_SPACE_ENCODED("!$'()*,;:@/?"),
        FRAGMENT(SUB_DELIMS + ":@/?"),
        AUTHORITY(SUB_DELIMS + ":@[]");

        private final String allowed;

        Type(String allowed) {
            this.allowed = allowed;
        }

        /**
         * Only ASCII letters and digits count as unreserved; any other letter, such as 'é', is
         * escaped.
         */
        boolean allows(char c) {
            return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-._~".indexOf(c) >= 0
                    || allowed.indexOf(c) >= 0;
        }
    }

    private UriComponent() {
    }

    /**
     * Encodes as UTF-8 every character the component does not allow, keeping valid "%XX" escapes
     * and, with template set, "{name}" variables as they are.
     */
    static String contextualEncode(String string, Type type, boolean template) {
        // Null and empty input are returned unchanged.
        if (StringUtil.isEmpty(string)) {
            return string;
        }
        StringBuilder sb = new StringBuilder(string.length());
        for (int i = 0; i < string.length();) {
            char c = string.charAt(i);
            int end;
            // An existing escape such as "%2F" is copied as it is, so encoding twice changes
            // nothing. A lone '%' or one followed by non-hex text, as in "%G1", is itself escaped
            // to "%25".
            if (c == '%' && i + 2 < string.length() && hexValue(string.charAt(i + 1)) >= 0
                    && hexValue(string.charAt(i + 2)) >= 0) {
                end = i + 3;
            } else if (template && c == '{' && string.indexOf('}', i) > i) {
                end = string.indexOf('}', i) + 1;
            } else if (type.allows(c)) {
                end = i + 1;
            } else {
                // Takes the whole code point, so a surrogate pair is encoded as one 4-byte UTF-8
                // sequence instead of two broken halves; for example 'é' gives the bytes C3 A9 and
                // so "%C3%A9".
                end = i + Character.charCount(string.codePointAt(i));
                for (byte b : string.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                    // Masking with 0xF after the shift keeps negative bytes, which is every byte
                    // of a multi-byte sequence, inside the 16-digit table.
                    sb.append('%').append(HEX_DIGITS[(b >> 4) & 0xF]).append(HEX_DIGITS[b & 0xF]);
                }
                i = end;
                continue;
            }
            sb.append(string, i, end);
            i = end;
        }
        return sb.toString();
    }

    /**
     * Decodes the "%XX" escapes as UTF-8; a cut or non-hexadecimal escape throws
     * IllegalArgumentException.
     */
    static String decode(String string, Type type) {
        // Text without '%' is returned unchanged, with no copying.
        if (string == null || string.indexOf('%') < 0) {
            return string;
        }
        StringBuilder sb = new StringBuilder(string.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < string.length();) {
            if (string.charAt(i) != '%') {
                sb.append(string.charAt(i++));
                continue;
            }
            bytes.reset();
            // Consecutive escapes are gathered into one byte run before conversion, so "%C3%A9"
            // decodes to 'é' rather than two invalid characters.
            for (; i < string.length() && string.charAt(i) == '%'; i += 3) {
                // An escape cut off at the end, as in "ab%4", fails here with the index of its
                // '%'.
                if (i + 2 >= string.length()) {
                    throw new IllegalArgumentException(LocalizationMessages.URI_COMPONENT_ENCODED_OCTET_MALFORMED(i));
                }
                bytes.write(hexDigit(string, i + 1) << 4 | hexDigit(string, i + 2));
            }
            sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /**
     * Splits "name=value" pairs on '&' into a map, in order, from each name to its values; a
     * name without '=' gets an empty value.
     */
    static Map<String, List<String>> decodeQuery(String query, boolean decodeNames, boolean decodeValues) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (StringUtil.isNotEmpty(query)) {
            // Because split drops trailing empty parts and empty names are skipped, "a=1&&b" gives
            // a=[1] and b=[""].
            for (String parameter : query.split("&")) {
                int equalsIndex = parameter.indexOf('=');
                String name = equalsIndex < 0 ? parameter : parameter.substring(0, equalsIndex);
                String value = equalsIndex < 0 ? "" : parameter.substring(equalsIndex + 1);
                if (!name.isEmpty()) {
                    // Repeated names keep all their values in order, so "a=1&a=2" gives a=[1, 2];
                    // decoding of names and of values is chosen separately.
                    map.computeIfAbsent(decodeNames ? decode(name, Type.QUERY_PARAM_SPACE_ENCODED) : name,
                            k -> new LinkedList<>()).add(decodeValues ? decode(value, Type.QUERY_PARAM_SPACE_ENCODED) : value);
                }
            }
        }
        return map;
    }

    private static int hexDigit(String string, int index) {
        int value = hexValue(string.charAt(index));
        if (value < 0) {
            throw new IllegalArgumentException(
                    LocalizationMessages.URI_COMPONENT_ENCODED_OCTET_INVALID_DIGIT(index, string.charAt(index)));
        }
        return value;
    }

    /**
     * Returns the digit's value in either case, or -1 for a character that is not hexadecimal.
     */
    private static int hexValue(char c) {
        return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
    }
}

/*
 * Static helpers that split, join, encode, decode and validate address strings made of path, query
 * and fragment. parsePath splits an address into a three-slot array of path, query and fragment,
 * with null for absent parts, and toAddress rebuilds the string from that array. Most other
 * methods work on this array form. Variables handled by VariableUtil are swapped for placeholder
 * values from computeDummyVariablePreparedMap before splitting or encoding, and mapped back
 * afterwards with the flag set to true. Encoding and decoding of each part goes through
 * UriComponent with the matching component Type.
 */
package oracle.eclipse.tools.rest.runtime.address;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

import oracle.eclipse.tools.rest.runtime.NameValuePair;
import oracle.eclipse.tools.rest.runtime.address.UriComponent.Type;
import oracle.eclipse.tools.rest.runtime.util.Pair;
import oracle.eclipse.tools.rest.runtime.util.StringUtil;

public final class AddressUtil {

    private AddressUtil() {

    }

    private static final Pattern PATTERN_SLASH = Pattern.compile("/");

    /**
     * Joins the path parts of all given addresses with appendSegment. Query and fragment are taken
     * from the last path iterated. For example, ["a?x=1", "b#f"] gives ["a/b", null, "f"]. The
     * result is an empty array when no path has a path part.
     */
    public static String[] computeParsedAddress(Iterable<String> paths) {
        if (paths != null) {
            LinkedList<String> segments = new LinkedList<>();
            String[] parsedAddress = null;
            for (String path : paths) {
                parsedAddress = parsePath(path);
                if (parsedAddress[0] != null) {
                    segments.add(parsedAddress[0]);
                }
            }
            if (!segments.isEmpty() && parsedAddress != null) {
                StringBuilder sb = new StringBuilder();
                for (String segment : segments) {
                    appendSegment(sb, segment);
                }
                parsedAddress[0] = sb.toString();
                return parsedAddress;
            }
        }
        return StringUtil.EMPTY_STRING_ARRAY;
    }

    /**
     * Splits at the first '?' before any '#' and at the first '#'. For example, "a/b?x=1#top"
     * gives ["a/b", "x=1", "top"]. Empty parts stay null, so "?x" gives [null, "x", null]. A null
     * or empty path gives three nulls.
     */
    public static String[] parsePath(String path) {
        String[] parts = new String[3];
        if (StringUtil.isNotEmpty(path)) {
            char[] chars = path.toCharArray();
            int partIndex = 0;
            StringBuilder sb = new StringBuilder(path.length());
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                switch (c) {
                case '?':
                    if (partIndex == 0) {
                        if (sb.length() > 0) {
                            parts[partIndex] = sb.toString();
                            sb.setLength(0);
                        }
                        partIndex = 1;
                    } else {
                        // a '?' inside the query or fragment is kept as text
                        sb.append(c);
                    }
                    break;
                // A '#' inside the query still starts the fragment, so "a?x#y" gives ["a", "x",
                // "y"].
                case '#':
                    if (partIndex != 2) {
                        if (sb.length() > 0) {
                            parts[partIndex] = sb.toString();
                            sb.setLength(0);
                        }
                        partIndex = 2;
                    } else {
                        sb.append(c);
                    }
                    break;
                default:
                    sb.append(c);
                }
            }
            // The text after the last delimiter is stored only when it is not empty.
            if (sb.length() > 0) {
                parts[partIndex] = sb.toString();
            }
            return parts;
        }
        return parts;
    }

    /**
     * Returns null when the array does not have exactly three slots or when every part is empty.
     */
    public static String toAddress(String[] parsedAddress) {
        if (parsedAddress != null && parsedAddress.length == 3) {
            StringBuilder address = StringUtil.isNotEmpty(parsedAddress[0]) ? new StringBuilder(parsedAddress[0])
                    : new StringBuilder();
            if (StringUtil.isNotEmpty(parsedAddress[1])) {
                address.append('?').append(parsedAddress[1]);
            }
            if (StringUtil.isNotEmpty(parsedAddress[2])) {
                address.append('#').append(parsedAddress[2]);
            }
            if (address.length() > 0) {
                return address.toString();
            }
        }
        return null;
    }

    public static String mergeQuery(String address, Iterable<? extends NameValuePair> queryParameters) {
        return queryParameters != null ? mergeQuery(address, encodeQuery(queryParameters)) : address;
    }

    /**
     * Appends the query with '&' to any existing query. For example, "/a?x=1#f" with "y=2" gives
     * "/a?x=1&y=2#f". A null address gives "?y=2".
     */
    public static String mergeQuery(String address, String query) {
        if (StringUtil.isNotEmpty(query)) {
            String[] parsedAddress = parsePath(address);
            if (parsedAddress[1] != null) {
                parsedAddress[1] = new StringBuilder(parsedAddress[1]).append('&').append(query).toString();
            } else {
                parsedAddress[1] = query;
            }
            address = toAddress(parsedAddress);
        }
        return address;
    }

    /**
     * Skips pairs with an empty name, and writes a bare name when the value is empty. Each piece
     * is preceded by '&', and substring(1) drops the first one. For example, (a,1), ("",2), (b,"")
     * gives "a=1&b". Returns null when nothing is written.
     */
    public static String encodeQuery(Iterable<? extends NameValuePair> queryParameters) {
        if (queryParameters != null) {
            StringBuilder sb = new StringBuilder();
            for (NameValuePair queryParameter : queryParameters) {
                if (StringUtil.isNotEmpty(queryParameter.getName())) {
                    sb.append('&').append(encodeQueryParam(queryParameter.getName(), true));
                    if (StringUtil.isNotEmpty(queryParameter.getValue())) {
                        sb.append('=').append(encodeQueryParam(queryParameter.getValue(), true));
                    }
                }
            }
            if (sb.length() > 0) {
                return sb.substring(1);
            }
        }
        return null;
    }

    /**
     * When encoding, the address is split without decoding and each replacement value is encoded
     * for the part it lands in: as a path segment, as a query parameter or as a fragment. So a
     * space in a value can end up encoded differently in the path and in the query. Without
     * encoding, or with no replacements, values are substituted as is into the whole string.
     */
    public static <T> String replaceAddressVariables(String string, List<Pair<String, T>> variableReplacements,
            Function<? super T, String> valueConverter, boolean encode) {
        List<Pair<String, String>> preparedReplacements = VariableUtil.prepareVariableReplacements(variableReplacements,
                valueConverter);
        if (encode && !preparedReplacements.isEmpty()) {
            String[] decodedPath = decodePath(string, false);
            if (decodedPath[0] != null) {
                List<Pair<String, String>> list = new ArrayList<>(preparedReplacements.size());
                for (Pair<String, String> pair : preparedReplacements) {
                    list.add(new Pair<>(pair.getElement1(), encodeSegment(pair.getElement2())));
                }
                decodedPath[0] = VariableUtil.replaceWithPreparedVariables(decodedPath[0], list, false);
            }
            if (decodedPath[1] != null) {
                List<Pair<String, String>> list = new ArrayList<>(preparedReplacements.size());
                for (Pair<String, String> pair : preparedReplacements) {
                    list.add(new Pair<>(pair.getElement1(), encodeQueryParam(pair.getElement2(), false)));
                }
                decodedPath[1] = VariableUtil.replaceWithPreparedVariables(decodedPath[1], list, false);
            }
            if (decodedPath[2] != null) {
                List<Pair<String, String>> list = new ArrayList<>(preparedReplacements.size());
                for (Pair<String, String> pair : preparedReplacements) {
                    list.add(new Pair<>(pair.getElement1(), encodeFragment(pair.getElement2(), false)));
                }
                decodedPath[2] = VariableUtil.replaceWithPreparedVariables(decodedPath[2], list, false);
            }
            return toAddress(decodedPath);
        } else {
            return VariableUtil.replaceWithPreparedVariables(string, preparedReplacements, false);
        }
    }

    /**
     * Same as the list overload, but the replacements come from a map.
     */
    public static <T> String replaceAddressVariables(String string, Map<String, T> variableMap,
            Function<? super T, String> valueConverter, boolean encode) {
        Map<String, String> preparedMap = VariableUtil.prepareVariableMap(variableMap, valueConverter);
        if (encode && !preparedMap.isEmpty()) {
            String[] decodedPath = decodePath(string, false);
            if (decodedPath[0] != null) {
                Map<String, String> map = new HashMap<>(preparedMap.size());
                for (Entry<String, String> entry : preparedMap.entrySet()) {
                    map.put(entry.getKey(), encodeSegment(entry.getValue()));
                }
                decodedPath[0] = VariableUtil.replaceWithPreparedMap(decodedPath[0], map, false);
            }
            if (decodedPath[1] != null) {
                Map<String, String> map = new HashMap<>(preparedMap.size());
                for (Entry<String, String> entry : preparedMap.entrySet()) {
                    map.put(entry.getKey(), encodeQueryParam(entry.getValue(), false));
                }
                decodedPath[1] = VariableUtil.replaceWithPreparedMap(decodedPath[1], map, false);
            }
            if (decodedPath[2] != null) {
                Map<String, String> map = new HashMap<>(preparedMap.size());
                for (Entry<String, String> entry : preparedMap.entrySet()) {
                    map.put(entry.getKey(), encodeFragment(entry.getValue(), false));
                }
                decodedPath[2] = VariableUtil.replaceWithPreparedMap(decodedPath[2], map, false);
            }
            return toAddress(decodedPath);
        } else {
            return VariableUtil.replaceWithPreparedMap(string, preparedMap, false);
        }
    }

    /**
     * Splits the path and decodes each part while keeping variables unchanged.
     */
    public static String[] decodePath(String path) {
        return decodePath(path, true);
    }

    private static String[] decodePath(String path, boolean decode) {
        if (StringUtil.isNotEmpty(path)) {
            // Placeholders stand in for the variables while the path is split and decoded, so that
            // variable text is neither split at '?', '#' or '/' nor decoded.
            Map<String, String> variableMap = VariableUtil.computeDummyVariablePreparedMap(path);
            path = VariableUtil.replaceWithPreparedMap(path, variableMap, false);
            String[] decodedValue = parsePath(path);
            if (decodedValue[0] != null) {
                // The split keeps empty segments, so leading, doubled and trailing slashes
                // survive. For example, "/a/" splits into "", "a", "" and is joined back into
                // "/a/".
                String[] segmentsArray = splitSegments(decodedValue[0]);
                if (segmentsArray.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < segmentsArray.length; i++) {
                        sb.append('/').append(decode
                                ? UriComponent.decode(segmentsArray[i], Type.PATH_SEGMENT) : segmentsArray[i]);
                    }
                    // substring(1) removes the '/' that the loop places before the first segment.
                    decodedValue[0] = VariableUtil.replaceWithPreparedMap(sb.substring(1), variableMap, true);
                }
            }
            if (decodedValue[1] != null) {
                decodedValue[1] = VariableUtil.replaceWithPreparedMap(decode
                        ? UriComponent.decode(decodedValue[1], Type.QUERY) : decodedValue[1], variableMap, true);
            }
            if (decodedValue[2] != null) {
                decodedValue[2] = VariableUtil.replaceWithPreparedMap(decode
                        ? UriComponent.decode(decodedValue[2], Type.FRAGMENT) : decodedValue[2], variableMap, true);
            }
            assert (decodedValue != null
                    && (decodedValue[0] != null || decodedValue[1] != null || decodedValue[2] != null));
            return decodedValue;
        } else {
            return new String[3];
        }
    }

    public static Map<String, List<String>> decodeQuery(String query, boolean decodeNames, boolean decodeValues) {
        return UriComponent.decodeQuery(query, decodeNames, decodeValues);
    }

    /**
     * Encodes each path segment separately, so the '/' between segments is kept while other
     * reserved characters inside a segment are encoded. Query and fragment are encoded whole.
     * Variables are protected by placeholders in each part. Returns null when all three inputs are
     * empty.
     */
    public static String encodePath(String segments, String query, String fragment) {
        StringBuilder sb = new StringBuilder();
        if (StringUtil.isNotEmpty(segments)) {
            Map<String, String> variableMap = VariableUtil.computeDummyVariablePreparedMap(segments);
            segments = VariableUtil.replaceWithPreparedMap(segments, variableMap, false);
            String[] segmentsArray = splitSegments(segments);
            if (segmentsArray.length > 0) {
                for (int i = 0; i < segmentsArray.length; i++) {
                    String segment = encodeSegment(segmentsArray[i]);
                    sb.append(VariableUtil.replaceWithPreparedMap(segment, variableMap, true)).append('/');
                }
                // Removes the '/' appended after the last segment.
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        if (StringUtil.isNotEmpty(query)) {
            sb.append('?').append(encodeQuery(query, true));
        }
        if (StringUtil.isNotEmpty(fragment)) {
            sb.append('#').append(encodeFragment(fragment, true));
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Returns an empty list when there are no pairs, no variables or no prepared values. Pairs
     * whose name and value are unchanged are kept as the same objects. Changed pairs are replaced
     * by a new NameValuePair, so callers can compare by identity to see what changed.
     */
    public static <R> List<NameValuePair> replaceVariables(Iterable<? extends NameValuePair> nameValuePairs,
            Map<String, R> variableMap, Function<? super R, String> valueConverter) {
        if (nameValuePairs == null || variableMap == null || variableMap.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, String> preparedMap = VariableUtil.prepareVariableMap(variableMap, valueConverter);
        if (preparedMap.isEmpty()) {
            return Collections.emptyList();
        }
        List<NameValuePair> list = new LinkedList<>();
        for (NameValuePair nameValuePair : nameValuePairs) {
            boolean createNewObject = false;
            String name = VariableUtil.replaceWithPreparedMap(nameValuePair.getName(), preparedMap, false);
            createNewObject |= !Objects.equals(name, nameValuePair.getName());
            String value = VariableUtil.replaceWithPreparedMap(nameValuePair.getValue(), preparedMap, false);
            createNewObject |= !Objects.equals(value, nameValuePair.getValue());
            if (createNewObject) {
                list.add(new NameValuePair(name, value));
            } else {
                list.add(nameValuePair);
            }
        }
        if (list.isEmpty()) {
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableList(list);
        }
    }

    /**
     * A limit of -1 keeps trailing empty strings, so "a//b/" gives ["a", "", "b", ""]. An empty
     * input gives an empty array rather than [""].
     */
    public static String[] splitSegments(String segments) {
        return StringUtil.isNotEmpty(segments) ? PATTERN_SLASH.split(segments, -1) : StringUtil.EMPTY_STRING_ARRAY;
    }

    /**
     * A single segment is returned unchanged. Later segments are joined with appendSegment, so
     * ["a/", "b", "/c"] gives "a/b/c". A null or empty array gives null.
     */
    public static String combineSegments(String[] segments) {
        if (segments != null && segments.length > 0) {
            if (segments.length == 1) {
                return segments[0];
            }
            StringBuilder sb = new StringBuilder(segments[0]);
            for (int i = 1; i < segments.length; i++) {
                appendSegment(sb, segments[i]);
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Adds '/' only when the builder is not empty and neither side already supplies a slash. For
     * example, "a" with "b" gives "a/b", while "a/" with "b" and "a" with "/b" need none.
     */
    public static void appendSegment(StringBuilder sb, String segment) {
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '/' && !(segment != null && segment.length() > 0
                && segment.charAt(0) == '/')) {
            sb.append('/');
        }
        sb.append(segment);
    }

    public static List<String> getVariables(String string) {
        return VariableUtil.getVariables(string);
    }

    private static String encodeSegment(String segment) {
        return UriComponent.contextualEncode(segment, Type.PATH_SEGMENT, false);
    }

    public static String encodeAuthority(String authority) {
        return UriComponent.contextualEncode(authority, Type.AUTHORITY, false);
    }

    /**
     * With handleVariables false the caller has already dealt with variables, so the text is
     * encoded directly.
     */
    private static String encodeQuery(String query, boolean handleVariables) {
        Map<String, String> variableMap;
        if (handleVariables) {
            variableMap = VariableUtil.computeDummyVariablePreparedMap(query);
            query = VariableUtil.replaceWithPreparedMap(query, variableMap, false);
        } else {
            variableMap = null;
        }
        query = UriComponent.contextualEncode(query, Type.QUERY, false);
        return handleVariables ? VariableUtil.replaceWithPreparedMap(query, variableMap, true) : query;
    }

    /**
     * Uses the query-parameter encoding in which spaces are encoded, unlike encodeQuery, which
     * encodes a whole query string.
     */
    private static String encodeQueryParam(String query, boolean handleVariables) {
        Map<String, String> variableMap;
        if (handleVariables) {
            variableMap = VariableUtil.computeDummyVariablePreparedMap(query);
            query = VariableUtil.replaceWithPreparedMap(query, variableMap, false);
        } else {
            variableMap = null;
        }
        query = UriComponent.contextualEncode(query, Type.QUERY_PARAM_SPACE_ENCODED, false);
        return handleVariables ? VariableUtil.replaceWithPreparedMap(query, variableMap, true) : query;
    }

    private static String encodeFragment(String fragment, boolean handleVariables) {
        Map<String, String> variableMap;
        if (handleVariables) {
            variableMap = VariableUtil.computeDummyVariablePreparedMap(fragment);
            fragment = VariableUtil.replaceWithPreparedMap(fragment, variableMap, false);
        } else {
            variableMap = null;
        }
        fragment = UriComponent.contextualEncode(fragment, Type.FRAGMENT, false);
        return handleVariables ? VariableUtil.replaceWithPreparedMap(fragment, variableMap, true) : fragment;
    }

    /**
     * Returns null when java.net.URI accepts the address and the parser's message otherwise. An
     * empty or null address counts as valid. Variables are replaced by placeholders first, so that
     * their text does not itself cause a syntax error.
     */
    public static String validateAddress(String address) {
        if (StringUtil.isEmpty(address)) {
            address = "";
        }
        String originalAddress = address;
        if (StringUtil.isNotEmpty(address)) {
            Map<String, String> variableMap = VariableUtil.computeDummyVariablePreparedMap(address);
            if (!variableMap.isEmpty()) {
                address = VariableUtil.replaceWithPreparedMap(address, variableMap, false);
            }
        }
        try {
            new URI(address);
            return null;
        } catch (URISyntaxException e) {
            String message = e.getLocalizedMessage();
            // Puts the original variable text back into the message so it matches what the user
            // typed.
            if (message != null && !originalAddress.equals(address)) {
                message = message.replace(address, originalAddress);
            }
            return message;
        }
    }
    
    public static String getScheme(String uri) {
        if (StringUtil.isNotEmpty(uri)) {
            char[] chars= uri.toCharArray();

            for(int i= 0; i < chars.length; i++) {
              char c= chars[i];
              if (c == ':') {
                if (i > 0 && i < chars.length - 1) {
                  return uri.substring(0, i);
                }
                return null;
              }
              if ( ('a' > c || c > 'z') &&
                   ('A' > c || c > 'Z') &&
                   ('0' > c || c > '9') &&
                   '+' != c &&
                   '-' != c &&
                   '.' != c)
                return null;
            }
        }
        return null;
    }

    public static String getSchemeAuthority(String uri) {
        if (StringUtil.isNotEmpty(uri)) {
            String scheme= getScheme(uri);
            if (scheme != null) {
                int i= scheme.length();
                char[] chars= uri.toCharArray();
                // i starts at the index of ':', and each pre-increment checks one of the two
                // slashes that must follow it.
                if (i < chars.length - 3 && chars[++i] == '/' && chars[++i] == '/') {
                    StringBuilder sb= new StringBuilder(scheme).append("://");
                    String relativeURI= uri.substring(i + 1);
                    String[] parts= AddressUtil.parsePath(relativeURI);
                    if (parts[0] != null) {
                        int index= parts[0].indexOf('/');
                        if (index < 0) sb.append(parts[0]);
                        else if (index > 0) sb.append(parts[0].substring(0, index));
                        return sb.toString();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Joins two parts without adding a separator. Only when the suffix starts with '/', '?' or '#'
     * and the prefix ends with that same character is one copy dropped. For example, "a/" with
     * "/b" gives "a/b", but "a" with "b" gives "ab".
     */
    public static String concatenateURIParts(String prefix, String suffix) {
        if (StringUtil.isEmpty(suffix)) {
            return prefix;
        } else if (StringUtil.isEmpty(prefix)) {
            return suffix;
        } else {
            StringBuilder sb = new StringBuilder(prefix);
            char suffix0 = suffix.charAt(0);
            if (suffix0 == '/' || suffix0 == '?' || suffix0 == '#') {
                char prefixN = prefix.charAt(prefix.length() - 1);
                if (prefixN == suffix0) {
                    sb.deleteCharAt(prefix.length() - 1);
                }
            }
            return sb.append(suffix).toString();
        }
    }
}

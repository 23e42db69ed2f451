/*
 * Finds brace-delimited variables in an address and swaps them for other text in either direction.
 * getVariables extracts the names with PATTERN_PATH_VARIABLE. computeDummyVariablePreparedMap
 * builds pairs of '{name}' and a random placeholder of equal length. prepareVariableReplacements
 * and prepareVariableMap turn key/value data into pairs of '{key}' and text, dropping keys that do
 * not form a valid variable. The two replace methods then apply those prepared pairs to a text,
 * or, with reverse set, map the replacement text back to the '{key}' form. All methods are static
 * and share only the compiled pattern.
 */
package oracle.eclipse.tools.rest.runtime.address;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.eclipse.tools.rest.runtime.util.Pair;
import oracle.eclipse.tools.rest.runtime.util.StringUtil;

/**
 * A utility class to help working with variables of a URI or path.
 *
 */
final class VariableUtil {

    /**
     * Private so the class is only used through its static methods.
     */
    private VariableUtil() {
    }

    /**
     * Matches one '{name}' whose name starts with a word character, '?' or ';' and continues with
     * word characters, '-', '.' or ','; group 1 is the name without braces. For
     * "/a/{id}/b/{item-id}" the matches give "id" and "item-id", while "{-x}" and "{}" do not
     * match.
     */
    private static final Pattern PATTERN_PATH_VARIABLE = Pattern.compile("\\{([\\w\\?;][-\\w\\.,]*)\\}"); //$NON-NLS-1$

    /**
     * Compute the list of variables found in the specified address.
     *
     * @param address
     * @return the list of variables
     */
    public static List<String> getVariables(final String address) {
        // Empty input skips all work and returns the shared empty list.
        if (StringUtil.isNotEmpty(address)) //
        {
            // The cheap indexOf and lastIndexOf checks avoid running the regex unless a '{' is
            // followed somewhere later by a '}'.
            final int start = address.indexOf('{');
            if (start >= 0) //
            {
                final int end = address.lastIndexOf('}');
                if (end > start) {
                    final List<String> variables = new ArrayList<>();
                    final Matcher m = PATTERN_PATH_VARIABLE.matcher(address);
                    // Each find continues after the previous match, so names come back in text
                    // order and a repeated variable appears once per occurrence.
                    while (m.find()) //    
                    {
                        variables.add(m.group(1));
                    }
                    // Text such as "{}" passes the brace checks but yields no match, and then
                    // falls through to the empty list.
                    if (!variables.isEmpty()) {
                        return Collections.unmodifiableList(variables);
                    }
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Compute the mapping from variable to dummy value
     *
     * @param address
     *            the text that contains variables to dummy-replace
     * @return the map from variable to dummy value 
     * @pre address != null
     */
    public static Map<String, String> computeDummyVariablePreparedMap(final String address) {
        // Only checked when assertions are enabled.
        assert StringUtil.isNotEmpty(address);
        final List<String> variables = getVariables(address);
        if (!variables.isEmpty()) //
        {
            // Records every dummy produced so far, so two variables never receive the same
            // placeholder.
            final Set<String> used = new HashSet<>();
            final Map<String, String> preparedMap = new HashMap<>(variables.size());
            for (final String variable : variables) //
            {
                assert StringUtil.isNotEmpty(variable);
                // add the dummy for this variable only once
                if (!preparedMap.containsKey(variable)) //
                {
                    String dummy;
                    do //
                    {
                        // The length is the name plus the two braces, so replacing "{id}" by its
                        // 4-character dummy leaves every other offset in the text unchanged; the
                        // loop draws again whenever the used set already holds the value.
                        dummy = StringUtil.computeRandomString(variable.length() + 2);
                    } while (!used.add(dummy));
                    // ensure the dummy starts with a letter alpha lower
                    assert ('a' <= dummy.charAt(0) && dummy.charAt(0) <= 'z') : dummy;
                    // ensure the dummy has the same length as {$variable}
                    assert dummy.length() == variable.length() + 2 : dummy + '\n' + variable; //$NON-NLS-1$
                    // Keys are stored in braced form, as they appear in the address, so the map
                    // can be passed directly to replaceWithPreparedMap.
                    preparedMap.put('{' + variable + '}', dummy);

                }
            }
            return Collections.unmodifiableMap(preparedMap);
        }
        return Collections.emptyMap();
    }

    /**
     * Wraps the key in braces and keeps the result only if the pattern finds a variable in it:
     * "id" gives "{id}", "-x" gives null, and both prepare methods drop an entry on null.
     */
    private static String toVariableExpression(final String key) {
        final String variable = '{' + key + '}';
        final Matcher m = PATTERN_PATH_VARIABLE.matcher(variable);
        return m.find() ? variable : null;
    }

    /**
     * Prepare a list of '{variable}' -> value from the (conceptual) value list of 
     * key -> value elements when variable == key.
     *
     * @param list
     *            the list of key. Each key will be converted to the '{key}' form
     * @param valueConverter
     *            coverter from the value type to String
     * @return the prepared list of variables
     */
    public static <T> List<Pair<String, String>> prepareVariableReplacements(final List<Pair<String, T>> list,
            final Function<? super T, String> valueConverter) {
        // A null or empty list gives the empty list; otherwise input order is preserved, which
        // replaceWithPreparedVariables depends on.
        if (list != null && !list.isEmpty()) {
            final List<Pair<String, String>> prepared = new ArrayList<>(list.size());
            for (final Pair<String, T> pair : list) {
                final String variable = toVariableExpression(pair.getElement1());
                if (variable != null) //
                {
                    // The value is turned into text through the supplied converter by
                    // StringUtil.toString and then passed through StringUtil.toNotNullString
                    // before being paired with the braced key.
                    final String text = StringUtil.toNotNullString(StringUtil.toString(pair.getElement2(), valueConverter));
                    prepared.add(new Pair<>(variable, text));
                }
            }
            return Collections.unmodifiableList(prepared);
        }
        return Collections.emptyList();
    }

    /**
     * Prepare a map of '{variable}' -> value from a the conceptual map 
     * of key -> value with variable = key.
     * The resulting map will have the same mapping as the variables are injective.
     *
     * @param map
     *            the map from key to value. Each key will be converted to the '{key}' form
     * @param valueConverter
     *            coverter from the value type to String
     * @return the prepared map of variables
     */
    public static <T> Map<String, String> prepareVariableMap(final Map<String, T> map,
            final Function<? super T, String> valueConverter) {
        if (map != null && !map.isEmpty()) {
            final Map<String, String> prepared = new HashMap<>(map.size());
            for (final Map.Entry<String, T> entry : map.entrySet()) {
                final String variable = toVariableExpression(entry.getKey());
                if (variable != null) //
                {
                    final String text = StringUtil.toNotNullString(StringUtil.toString(entry.getValue(), valueConverter));
                    prepared.put(variable, text);
                }
            }
            return Collections.unmodifiableMap(prepared);
        }
        return Collections.emptyMap();
    }

    /**
     * Perform replacement of variables in the specified text
     *
     * @param text
     *            the text to be replaced
     * @param prepared
     *            the prepared list of replacement in the same order as the variables were 
     *            extracted from the text (motly these variables from a reference text pattern)
     * @param reverse
     *            <code>true</code> to replace the values with their variables
     * @return the text with replaced variables
     */
    public static String replaceWithPreparedVariables(final String text, final List<Pair<String, String>> prepared,
            final boolean reverse) {
        // With nothing to replace, the input text is returned as is.
        if (StringUtil.isEmpty(text) || prepared == null || prepared.isEmpty()) //
        {
            return text;
        }
        final StringBuilder buffer = new StringBuilder(text);
        for (final Pair<String, String> pair : prepared) //
        {
            final String search;
            final String replace;
            if (reverse) //
            {
                // In reverse mode the value text is searched for and replaced by its '{key}',
                // undoing a forward replacement.
                search = pair.getElement2();
                replace = pair.getElement1();
            } else //
            {
                search = pair.getElement1();
                replace = pair.getElement2();
            }
            // Only the first occurrence is replaced, and every pair searches from the buffer
            // start, so a variable occurring twice needs two pairs; pairs are consumed in list
            // order, which is why that order must follow the variables in the text.
            final int start = buffer.indexOf(search);
            if (start >= 0) //
            {
                buffer.replace(start, start + search.length(), replace);
            }
        }
        return buffer.toString();
    }

    /**
     * Perform replacement of variables in the specified text
     *
     * @param text
     *            the text to be replaced
     * @param map
     *            the prepared map of replacements
     * @param reverse
     *            <code>true</code> to replace the values with their keys
     * @return the text with replaced entries
     */
    public static String replaceWithPreparedMap(final String text, final Map<String, String> map,
            final boolean reverse) {
        // With nothing to replace, the input text is returned as is.
        if (StringUtil.isEmpty(text) || map == null || map.isEmpty()) //
        {
            return text;
        }
        final StringBuilder buffer = new StringBuilder(text);
        // Entries are applied in the map's iteration order, which a HashMap does not fix, so
        // results are only predictable when no replacement text contains another entry's search
        // text.
        for (final Map.Entry<String, String> entry : map.entrySet()) //
        {
            final String search;
            final String replace;
            if (reverse) //
            {
                search = entry.getValue();
                replace = entry.getKey();
            } else //
            {
                search = entry.getKey();
                replace = entry.getValue();
            }
            // Every occurrence is replaced, and the next search starts just past the inserted
            // text, so a replacement containing its own search string, such as "{a}" to "x{a}", is
            // not rescanned and the loop ends. An empty search text, which would match everywhere,
            // replaces nothing.
            for (int start = search.isEmpty() ? -1 : buffer.indexOf(search); start >= 0; start = buffer.indexOf(search,
                    start + replace.length())) {
                buffer.replace(start, start + search.length(), replace);
            }
        }
        return buffer.toString();
    }
}

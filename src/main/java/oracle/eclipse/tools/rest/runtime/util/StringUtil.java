package oracle.eclipse.tools.rest.runtime.util;

import java.security.SecureRandom;
import java.util.Random;
import java.util.function.Function;

public final class StringUtil {

    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";
    private static final String LETTERS_AND_DIGITS = LETTERS + "0123456789";
    private static final Random RANDOM = new SecureRandom();

    private StringUtil() {
    }

    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }

    public static boolean isNotEmpty(String string) {
        return !isEmpty(string);
    }

    /**
     * An empty string gives null.
     */
    public static String toNotEmptyString(String string) {
        return isEmpty(string) ? null : string;
    }

    /**
     * Null gives an empty string.
     */
    public static String toNotNullString(String string) {
        return string == null ? "" : string;
    }

    /**
     * Uses the converter when one is given, otherwise the value's toString; null stays null.
     */
    public static <T> String toString(T value, Function<? super T, String> converter) {
        if (value == null) {
            return null;
        }
        return converter != null ? converter.apply(value) : value.toString();
    }

    /**
     * Random lowercase letters and digits of the given length, starting with a letter, so the
     * text needs no escaping in any part of an address.
     */
    public static String computeRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            String chars = i == 0 ? LETTERS : LETTERS_AND_DIGITS;
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }
}

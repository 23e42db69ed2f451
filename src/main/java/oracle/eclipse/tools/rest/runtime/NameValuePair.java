package oracle.eclipse.tools.rest.runtime;

/**
 * A name with an optional value, as used for headers and query parameters.
 */
public final class NameValuePair {

    private final String name;
    private final String value;

    public NameValuePair(String name) {
        this(name, null);
    }

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

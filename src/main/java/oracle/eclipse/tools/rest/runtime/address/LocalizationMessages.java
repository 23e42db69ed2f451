/*
 * Builds the English error texts used for URI component validation, with the offending character
 * and its position where given.
 */
package oracle.eclipse.tools.rest.runtime.address;

class LocalizationMessages {
    public static String URI_COMPONENT_INVALID_CHARACTER(
            String string, UriComponent.Type type, char character, int position) {
        return new StringBuilder("Invalid character").append('\'').append(character).append('\'')
                .append(" at position ").append(position).append(" on '").append(string).append('\'').toString();
    }
    
    public static String URI_COMPONENT_ENCODED_OCTET_MALFORMED(int position) {
        return new StringBuilder("Invalid encoding").append(" at position ").append(position).toString();
    }
    
    public static String URI_COMPONENT_ENCODED_OCTET_INVALID_DIGIT(
            int position, char character) {
        return new StringBuilder("Invalid encoding digit").append('\'').append(character).append('\'')
                .append(" at position ").append(position).toString();
    }

}

/*
 * Checks address handling in RequestObject and AddressUtil without a server. It covers building a
 * request URI from path parts, arguments and query parameters with escaping, decoding and encoding
 * paths, validating and splitting addresses, and refusing changes to a frozen request.
 */
package oracle.eclipse.tools.rest.runtime.address;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.eclipse.tools.rest.runtime.client.RequestObject;
import oracle.eclipse.tools.rest.runtime.restapi.HTTPMethod;

class AddressTest {

    @Test
    void requestUriEncodesArgumentsAndQueryParameters() {
        // The argument is encoded as one path segment, so its slash becomes %2F and its space %20
        // while & stays literal; in the query, space and & are escaped but / is kept.
        RequestObject request = new RequestObject().setPath(Arrays.asList("http://localhost:8080/api", "cars/{id}"))
                .setArguments(Collections.singletonMap("id", "a/b c&d")).addQueryParameter("q", "x y&z/w")
                .addQueryParameter("flag");
        URI uri = request.getURI();
        assertEquals("http://localhost:8080/api/cars/a%2Fb%20c&d?q=x%20y%26z/w&flag", uri.toString());
        // getPath and getQuery decode, so %2F turns back into / and %26 into &, and the parts can
        // no longer be told apart; decoding the raw query avoids that loss.
        assertEquals("/api/cars/a/b c&d", uri.getPath());
        assertEquals("q=x y&z/w&flag", uri.getQuery());
        Map<String, List<String>> query = AddressUtil.decodeQuery(uri.getRawQuery(), true, true);
        assertEquals(Arrays.asList("x y&z/w"), query.get("q"));
        // A parameter added without a value decodes to a single empty string.
        assertEquals(Arrays.asList(""), query.get("flag"));
    }

    @Test
    void decodesPathsAndRejectsBrokenEscapes() {
        // Path, query and fragment come back as three decoded parts; %C3%A9 is the UTF-8 form of
        // é.
        assertArrayEquals(new String[] { "a/b c/é", "x=1 2", "f g" }, AddressUtil.decodePath("a/b%20c/%C3%A9?x=1%202#f%20g"));
        // Decoding happens once: %25 becomes %, so %2F stays as text, and {id} passes through
        // unchanged.
        assertEquals("a%2Fb/{id}", AddressUtil.decodePath("a%252Fb/{id}")[0]);
        // A truncated escape and non-hex digits are both rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AddressUtil.decodePath("a/b%2"));
        assertThrows(IllegalArgumentException.class, () -> AddressUtil.decodePath("a/b%zz"));
    }

    @Test
    void encodesPathsKeepingVariables() {
        // Variables in braces are left as they are so they can be filled later, while a literal %
        // becomes %25.
        assertEquals("cars/{id}/a%20b%25?q={x}%20y#f%20g", AddressUtil.encodePath("cars/{id}/a b%", "q={x} y", "f g"));
        assertEquals("%C3%A9/100%25", AddressUtil.encodePath("é/100%", null, null));
        // In the authority, brackets and the port colon are kept and only the space is escaped.
        assertEquals("a%20b[]:80", AddressUtil.encodeAuthority("a b[]:80"));
    }

    @Test
    void validatesAndSplitsAddresses() {
        // A valid address, even one with a variable, gives null; an invalid one gives a non-null
        // result.
        assertNull(AddressUtil.validateAddress("http://localhost:8080/cars/{id}"));
        assertNotNull(AddressUtil.validateAddress("http://localhost:8080/a b"));
        assertEquals("http://localhost:8080", AddressUtil.getSchemeAuthority("http://localhost:8080/cars?x=1"));
        assertNull(AddressUtil.getSchemeAuthority("cars/1"));
        // Joining drops the doubled slash and adds no slash before a query.
        assertEquals("a/b", AddressUtil.concatenateURIParts("a/", "/b"));
        assertEquals("a?x", AddressUtil.concatenateURIParts("a", "?x"));
    }

    @Test
    void frozenRequestRefusesChanges() {
        RequestObject request = new RequestObject().setMethod(HTTPMethod.GET).addHeader("Accept", "application/json");
        // After freeze, setters throw IllegalStateException and the header list is unmodifiable,
        // while the copy constructor gives a changeable request with the same headers.
        request.freeze();
        assertThrows(IllegalStateException.class, () -> request.setMethod(HTTPMethod.POST));
        assertThrows(IllegalStateException.class, () -> request.addQueryParameter("q"));
        assertThrows(UnsupportedOperationException.class, () -> request.getHeaders().clear());
        RequestObject copy = new RequestObject(request).addHeader("X-Copy");
        assertEquals(2, copy.getHeaders().size());
    }
}

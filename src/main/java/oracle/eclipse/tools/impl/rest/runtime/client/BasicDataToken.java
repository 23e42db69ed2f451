/*
 * Provides a data token whose fit to a client context is decided by a caller-supplied predicate,
 * while equality and hash depend only on the token string. Two tokens with different predicates
 * but the same string therefore count as equal and do not trigger a token change in a client
 * context.
 */
package oracle.eclipse.tools.impl.rest.runtime.client;

import java.util.Objects;
import java.util.function.Predicate;

import oracle.eclipse.tools.rest.runtime.client.ClientContext;

public final class BasicDataToken implements InternalClientContext.DataToken {

	private final Predicate<ClientContext> contextTester;
	private final Object token;

	/**
	 * The predicate is required, but the token string may be null, and all null-string tokens are
	 * equal to each other.
	 */
	public BasicDataToken(final Predicate<ClientContext> contextTester, final String token) {
		this.contextTester = Objects.requireNonNull(contextTester);
		this.token = token;
	}

	@Override
	public boolean appliesTo(final ClientContext context) {
		return contextTester.test(context);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (token == null ? 0 : token.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final BasicDataToken other = (BasicDataToken) obj;
		return Objects.equals(token, other.token);
	}

}

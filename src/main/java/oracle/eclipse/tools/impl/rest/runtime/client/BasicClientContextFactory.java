/*
 * Makes BasicClientContext instances, for the stored address or one passed in, after checking the
 * address.
 */
package oracle.eclipse.tools.impl.rest.runtime.client;

import oracle.eclipse.tools.rest.runtime.address.AddressUtil;
import oracle.eclipse.tools.rest.runtime.client.ClientContext;
import oracle.eclipse.tools.rest.runtime.client.ClientContextFactory;

/**
 * Creates {@link BasicClientContext} instances, by default for the connection path it was made
 * with.
 */
public class BasicClientContextFactory implements ClientContextFactory {

	private final String connectionPath;

	public BasicClientContextFactory(final String connectionPath) {
		this.connectionPath = connectionPath;
	}

	@Override
	public ClientContext create() throws IllegalArgumentException {
		return create(connectionPath);
	}

	@Override
	public ClientContext create(final String connectionPath) {
		// A non-null message means the address is invalid, and it becomes the exception text;
		// create() with no arguments goes through the same check.
		final String message = AddressUtil.validateAddress(connectionPath);
		if (message != null) {
			throw new IllegalArgumentException(message);
		}
		return new BasicClientContext(connectionPath);
	}

}

/*
 * Holds the per-call input handed to ClientContext.send: the RepresentationObject it relates to,
 * an optional text body and an arbitrary input object. Each setter returns this, so all three
 * values can be set in one chained expression.
 */
package oracle.eclipse.tools.rest.runtime.client;

import oracle.eclipse.tools.rest.runtime.util.StringUtil;

/**
 * A RestVisitor contextual input state.
 * The contextual source is made of one object only but different information are attached to
 * the response with the input state.
 */
public final class InputObject {

    /**
     * The representation this input belongs to; null until set.
     */
    private RepresentationObject representationObject;
    private String body;
    /**
     * Any object at all; no type is enforced here.
     */
    private Object input;

    /**
     * Set the representation object.
     *
     * @param representationObject
     *            the representation object attached to  a RequestObject
     * @return this object
     */
    public InputObject setRepresentationObject(final RepresentationObject representationObject) {
        this.representationObject = representationObject;
        return this;
    }

    /**
     * @return the representation object attached to this input
     */
    public RepresentationObject getRepresentationObject() {
        return this.representationObject;
    }

    /**
     * Set the request payload. An empty payload is stored as <b>null</b>.
     *
     * @param body
     *            the request payload
     * @return this object
     */
    public InputObject setBody(final String body) {
        // Normalising through StringUtil.toNotEmptyString lets callers test getBody for null alone
        // to decide whether a payload is sent.
        this.body = StringUtil.toNotEmptyString(body);
        return this;
    }

    /**
     * @return the request payload as text or <b>null</b> if there is no body to be sent to the server
     */
    public String getBody() {
        return this.body;
    }

    /**
     * Set a new input object.
     *
     * @param input
     *            the input object attached to the contextual state
     * @return this object
     */
    public InputObject setInput(final Object input) {
        this.input = input;
        return this;
    }

    /**
     * @return the contextual input object
     */
    public Object getInput() {
        return this.input;
    }
}

/*
 * Holds two values of independent types together; both are set once by the constructor and read
 * back unchanged through the two getters.
 */
package oracle.eclipse.tools.rest.runtime.util;

/**
 * Two values kept together.
 */
public final class Pair<E1, E2> {

    private final E1 element1;
    private final E2 element2;

    public Pair(E1 element1, E2 element2) {
        this.element1 = element1;
        this.element2 = element2;
    }

    public E1 getElement1() {
        return element1;
    }

    public E2 getElement2() {
        return element2;
    }
}

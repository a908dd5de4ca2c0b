// Stand-in for the platform's open API triple.
package kd.bos.openapi.common.util;

public class Triple<A, B, C> {
    private final A a;
    private final B b;
    private final C c;

    public Triple(A a, B b, C c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    public A getA() { return a; }
    public B getB() { return b; }
    public C getC() { return c; }
}

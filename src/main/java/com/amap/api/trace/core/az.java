/*
 * Runs c.b on a with false and hands the result, or a thrown h instead, to c.a together with b.
 */
package com.amap.api.trace.core;

class az extends aw {
    ar a;
    as b;
    aq c;

    @Override
    public void a() {
        try {
            at result = c.b(a, false);
            c.a(result, b);
        } catch (h e) {
            c.a(e, b);
        }
    }
}

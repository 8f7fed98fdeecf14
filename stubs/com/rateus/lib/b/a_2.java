/*
 * Stand-in for the rate-us library's answer callback (see com.rateus.lib.a_2).
 */
package com.rateus.lib.b;

public interface a_2 {
    void a();

    void b();

    void c();

    void d();
}

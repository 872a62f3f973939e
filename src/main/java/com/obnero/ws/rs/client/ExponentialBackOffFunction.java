/*
 * Functional interface whose single no-argument method produces a result of type T.
 */
package com.obnero.ws.rs.client;

@FunctionalInterface
public interface ExponentialBackOffFunction<T> {
    T execute();
}

/*
 * Generic type with three parameter types and a result, declaring no methods.
 */
package app.functions;

public interface Function3<P1, P2, P3, R> {}

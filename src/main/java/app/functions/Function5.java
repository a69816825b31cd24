/*
 * Generic type with five parameter types and a result, declaring no methods.
 */
package app.functions;

public interface Function5<P1, P2, P3, P4, P5, R> {}

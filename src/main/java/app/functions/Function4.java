/*
 * Generic type with four parameter types and a result, declaring no methods.
 */
package app.functions;

public interface Function4<P1, P2, P3, P4, R> {}

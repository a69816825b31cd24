/*
 * Generic type with six parameter types and a result, declaring no methods.
 */
package app.functions;

public interface Function6<P1, P2, P3, P4, P5, P6, R> {}

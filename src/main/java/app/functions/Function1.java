/*
 * Single-argument function type: apply maps a P1 value to an R result.
 */
package app.functions;

public interface Function1<P1, R> {

	R apply(P1 p1);
	
}

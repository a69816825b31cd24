/*
 * Two-argument function type: apply combines P1 and P2 into an R result.
 */
package app.functions;

public interface Function2<P1, P2, R> {

	R apply(P1 p1, P2 p2);
	
}

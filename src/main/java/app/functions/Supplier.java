/*
 * Zero-argument producer type: get returns an R value without taking input.
 */
package app.functions;

public interface Supplier<R> {

	R get();
	
}

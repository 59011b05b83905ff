/*
 * Contract for applying authentication to a Request, one call per request.
 */
package com.norletor.scheduler.http;

public interface Authentication {

	void authenticate(final Request request);

}

/*
 * Converts a Response into a value of type T; may throw IOException.
 */
package com.norletor.scheduler.http;

import java.io.IOException;

public interface Resource<T> {

	T get(Response response) throws IOException;

}

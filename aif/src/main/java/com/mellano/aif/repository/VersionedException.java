/*
 * Declares a single method, toGeneric, which returns a plain Exception for the implementing
 * object.
 */
package com.mellano.aif.repository;

public interface VersionedException {

	public Exception toGeneric();
}

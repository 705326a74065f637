/*
 * Three constants naming a versioning mode, with no behaviour of their own.
 */
package com.mellano.aif.consumer;

public enum VersioningType {
	Default,
	Generic,
	Versioned;
}

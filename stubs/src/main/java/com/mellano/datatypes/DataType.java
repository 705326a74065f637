/* Stand-in for the maker's library com.mellano.datatypes (not the real product): written from how AIF calls it. */
package com.mellano.datatypes;

/**
 * Marker of the generated data type classes (AIF's versioned data types extend it).
 */
public interface DataType {
}

/*
 * Extends DataType with two methods that take a generic DataType and a
 * VersioningHelper.ConversionMap, plus factories for versioned, generic and conversion-map
 * instances.
 */
package com.mellano.aif.repository;

import com.mellano.datatypes.DataType;

public interface VersionedDataType extends DataType {

	public abstract void toGeneric0(DataType omsData, VersioningHelper.ConversionMap map);

	public abstract void fromGeneric0(DataType omsData, VersioningHelper.ConversionMap map);

	public abstract VersionedDataType newVersionedInstance0();

	public abstract DataType newGenericInstance0();

	public abstract VersioningHelper.ConversionMap newConversionMap0();

}

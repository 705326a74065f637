package com.mellano.aif.repository;

import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.ValueMapKind;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.AutoConversionMap;
import com.mellano.aif.datamodel.DataMap;
import com.mellano.aif.datamodel.ValueMap;
import com.mellano.aif.reflect.JavaAttribute;
import com.mellano.aif.reflect.JavaClass;
import com.mellano.aif.reflect.ReflectionManager;
import com.mellano.aif.reflect.ReflectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This class retrieves a dataMap and verifies the value-maps for consistency
 * errors and for missing converters
 * 
 */
public class ValueMapVerify {

	/**
	 * The fields below are overwritten by each public verify call, so one instance must not verify
	 * two maps at once.
	 */
	private ReflectionManager m_reflectMgr = null;
	private FileRepository m_repository = null;// The repository.
	private ValueMap m_valueMap = null;
	JavaClass m_bizCls = null;
	JavaClass m_intCls = null;

	/**
	 * Constructor:
	 * 
	 * @param rep -
	 *            points to the repository containing the data-maps
	 * @param reflectMgr
	 *            - the reflection manager used to retrieve classes and convert
	 *            to JavaClass
	 */
	public ValueMapVerify(FileRepository rep, ReflectionManager reflectMgr) {
		m_repository = rep;
		m_reflectMgr = reflectMgr;
	}

	/**
	 * This method verifies a value-map of the given dataMap
	 * 
	 * @param dataMap -
	 *            The data-map owning the value map
	 * @param valueMap -
	 *            the value map to verify
	 * @return a list of the problems located in the value map
	 */
	public List<String> verify(DataMap dataMap, ValueMap valueMap) {
		m_bizCls = m_reflectMgr.getNamedClass(dataMap.getDomainClass());
		m_intCls = m_reflectMgr.getNamedClass(dataMap.getIntermediateClass());
		m_valueMap = valueMap;

		return verify(dataMap);
	}

	private List<String> verify(DataMap dataMap) {
		List<String> msg = new ArrayList<String>();
		// This uses the repository's reflection manager, while class lookups use the one passed to
		// the constructor.
		ReflectionManager reflectMgr = m_repository.getReflectionManager();

		if (m_bizCls == null || m_intCls == null) {
			msg.add(LStr.make("msgNoMappedCls").toString());
			return msg;
		}

		String[] intAtrNames = m_valueMap.getIntermediateAtrs();
		String[] bizAtrNames = m_valueMap.getDomainAtrs();
		JavaAttribute[] bizAtrs = validateAtrs(m_bizCls, bizAtrNames, msg);
		JavaAttribute[] intAtrs = validateAtrs(m_intCls, intAtrNames, msg);
		// The checks below read every attribute and index position 0. validateAtrs leaves null
		// entries for unresolved names, so they must not run until these messages are gone.
		if (msg.size() > 0)
			return msg; // do not continue the rest of the validations
						// until these are solved

		Direction direction = m_valueMap.getDirection();
		// The source side must be readable and the target side writable; both directions need both
		// on each side.
		if (direction == Direction.bizToIntermediateCN) {
			checkReadable(bizAtrs, msg);
			checkWritable(intAtrs, msg);
		} else if (direction == Direction.intermediateToBizCN) {
			checkReadable(intAtrs, msg);
			checkWritable(bizAtrs, msg);
		} else // both directions
		{
			checkWritable(intAtrs, msg);
			checkReadable(intAtrs, msg);
			checkWritable(bizAtrs, msg);
			checkReadable(bizAtrs, msg);
		}

		ValueMapKind mapKind = m_valueMap.getMapKind();

		if (mapKind == ValueMapKind.relationalCN) {
			if (direction != Direction.intermediateToBizCN) {
				msg.add(LStr.make("msgRelMapDir").toString());
			}

			// The parent's result replaces every message gathered so far. The class fields still
			// hold this map's classes.
			if (dataMap.isInheritedValueMap(m_valueMap)) {
				// This value-map is inherited from a parent data-map.
				// Validation must be performed in context of the parent data
				// map
				return verify(dataMap.getParent());
			}

			DataMap relMap = dataMap.getRelationMap();
			if (relMap == null) {
				msg.add(LStr.make("msgRelMapNotSet").toString());
			} else {
				verifyRelVMap(m_valueMap, dataMap, relMap, m_intCls, msg);
			}

			if (!dataMap.isIterative()) {
				msg.add(LStr.make("msgRelMapIter").toString());
			}
		} else if (mapKind == ValueMapKind.fkMapCN) {
			if (intAtrNames == null || intAtrNames.length != 1
					|| bizAtrNames == null || bizAtrNames.length != 1) {
				msg.add(LStr.make("msgFkMap1To1").toString());
			}

			// Safe even if the 1-to-1 check failed, since the early return guarantees at least one
			// resolved domain attribute.
			JavaAttribute bizAtr = bizAtrs[0];
			JavaClass bizAtrType = null;
			if (bizAtr != null) {
				bizAtrType = bizAtr.getType();
				// For a collection or array, the element type is what must be a BusinessObject.
				if (bizAtrType.isCollection()) {
					bizAtrType = bizAtr.getCollectionType();
				} else if (bizAtrType.isArray()) {
					bizAtrType = bizAtrType.getComponentType();
				}
			}

			// check that the domain attribute type is a business object
			JavaClass bizObjectCls = reflectMgr
					.getNamedClass("mellano.epi.reflect.BusinessObject");
			if (bizObjectCls == null || bizAtrType == null
					|| !bizObjectCls.isAssignableFrom(bizAtrType)) {
				msg.add(LStr.make("msgFkBusObj", bizAtr.getName()).toString());
			}

			// When the foreign key is read into the domain, the referenced business type must not
			// itself be class-mapped.
			if (direction != Direction.bizToIntermediateCN && bizAtrType != null) {
				// if bizAtrType is using a Class mapping, it can only be the
				// source. lets validate
				DataMap[] maps = DataMapRepositoryUtil.findDataMaps(m_repository, bizAtrType.getName(), null);
				for (int i = 0; i < maps.length; i++) {
					ValueMap[] vmaps = maps[i].getValueMaps();
					for (int j = 0; j < vmaps.length; j++) {
						if (vmaps[j].getMapKind() == ValueMapKind.classMapCN) {
							msg.add(LStr.make("msgFkHasClassMap", bizAtr
									.getName(), maps[i].toString(), bizAtrType
									.getName()).toString());
						}
					}
				}
			}
		} else if (mapKind == ValueMapKind.iteratorCN) {
			if (direction != Direction.bizToIntermediateCN) {
				msg.add(LStr.make("msgIterMapDir").toString());
			}
		}

		// Becomes true only when custom conversions cover every direction in use. For both
		// directions, the intermediate-side conversion counts only if a domain-side one also
		// exists.
		boolean customerFilters = false;
		String d2SFilter = m_valueMap.getToIntermediateFilter();
		String s2DFilter = m_valueMap.getToDomainFilter();
		// A filter is checked only when its direction is used; the field tag routes the message to
		// the matching editor field.
		if (s2DFilter != null && s2DFilter.length() > 0
				&& direction != Direction.bizToIntermediateCN) {
			if (direction == Direction.intermediateToBizCN) {
				customerFilters = true;
			}
			if (!DataMapRepositoryUtil.filterMethodExists(reflectMgr, s2DFilter)) {
				addErrorWithFieldTag(
						msg,
						"DomFilter",
						LStr.make("msgFilterNotFound", s2DFilter).toString());
			} else if (!hasValidSignature(m_valueMap, m_bizCls, m_intCls,
					s2DFilter, Direction.intermediateToBizCN)) {
				addErrorWithFieldTag(msg, "DomFilter", LStr.make(
						"msgFilterInvSig", s2DFilter).toString());
			}
		}

		if (d2SFilter != null && d2SFilter.length() > 0
				&& direction != Direction.intermediateToBizCN) {
			if (direction == Direction.bizToIntermediateCN
					|| (direction == Direction.bothCN && s2DFilter != null && s2DFilter
							.length() > 0)) {
				customerFilters = true;
			}
			if (!DataMapRepositoryUtil.filterMethodExists(reflectMgr, d2SFilter)) {
				addErrorWithFieldTag(
						msg,
						"IntFilter",
						LStr.make("msgFilterNotFound", d2SFilter).toString());
			} else if (!hasValidSignature(m_valueMap, m_bizCls, m_intCls,
					d2SFilter, Direction.bizToIntermediateCN)) {
				addErrorWithFieldTag(msg, "IntFilter", LStr.make(
						"msgFilterInvSig", d2SFilter).toString());
			}
		}

		// Source and target classes are passed in the direction each sub map converts.
		DataMap d2SSubMap = m_valueMap.getToIntermediateDataMap();
		DataMap s2DSubMap = m_valueMap.getToDomainDataMap();
		if (s2DSubMap != null) {
			if (direction == Direction.intermediateToBizCN) {
				customerFilters = true;
			}
			verifySubDataMap(dataMap, s2DSubMap, "ToDomainDataMap", m_intCls,
					m_bizCls, intAtrNames, bizAtrNames, msg);
		}
		if (d2SSubMap != null) {
			if (direction == Direction.bizToIntermediateCN
					|| (direction == Direction.bothCN && s2DSubMap != null)) {
				customerFilters = true;
			}
			verifySubDataMap(dataMap, d2SSubMap, "ToIntermediateDataMap",
					m_bizCls, m_intCls, bizAtrNames, intAtrNames, msg);
		}

		// Expressions count as custom conversions; their syntax is not
		// validated here. An expression may only be used for a single
		// target attribute.
		String d2SExpr = m_valueMap.getToIntermediateExpr();
		String s2DExpr = m_valueMap.getToDomainExpr();
		if (s2DExpr != null && s2DExpr.length() > 0
				&& direction == Direction.intermediateToBizCN) {
			customerFilters = true;
		}
		if (d2SExpr != null
				&& d2SExpr.length() > 0
				&& (direction == Direction.bizToIntermediateCN || (direction == Direction.bothCN
						&& s2DExpr != null && s2DExpr.length() > 0))) {
			customerFilters = true;
		}

		// An expression yields one value, so it needs exactly one target attribute.
		if (d2SExpr != null && d2SExpr.length() > 0 && intAtrNames != null
				&& intAtrNames.length != 1) {
			addErrorWithFieldTag(
					msg,
					"IntExpression",
					LStr.make("msgCannotUseExprForMany",
							Arrays.asList(intAtrNames).toString()).toString());
		}

		if (s2DExpr != null && s2DExpr.length() > 0 && bizAtrNames != null
				&& bizAtrNames.length != 1) {
			addErrorWithFieldTag(
					msg,
					"DomExpression",
					LStr.make("msgCannotUseExprForMany",
							Arrays.asList(bizAtrNames).toString()).toString());
		}

		// If this methods returnes anything but 100 a custom filter is
		// mandatory
		// since the system won't be able to do auto mapping
		if (!customerFilters) {
			// needsFilter codes: 100 means nothing is needed. Anything but 1 needs a domain-side
			// conversion, and anything but 0 needs an intermediate-side one. For example, 2
			// requires both.
			int filterNeeded = needsFilter(dataMap, m_valueMap, m_intCls,
					m_bizCls);
			if (filterNeeded != 100) {
				if (filterNeeded != 1) {
					if ((s2DFilter == null || s2DFilter.length() == 0)
							&& (s2DExpr == null || s2DExpr.length() == 0)
							&& s2DSubMap == null) {
						msg.add(LStr.make("msgMissingConv", Arrays.asList(
								intAtrNames).toString(),
								Arrays.asList(bizAtrNames).toString())
								.toString());
					}
				}
				if (filterNeeded != 0) {
					if ((d2SFilter == null || d2SFilter.length() == 0)
							&& (d2SExpr == null || d2SExpr.length() == 0)
							&& d2SSubMap == null) {
						msg.add(LStr.make("msgMissingConv", Arrays.asList(
								bizAtrNames).toString(),
								Arrays.asList(intAtrNames).toString())
								.toString());
					}
				}
			}
		}

		return msg;
	}

	/**
	 * An iterator map is never treated as iterative, even in an iterative data map.
	 */
	private boolean hasValidSignature(ValueMap valueMap, JavaClass bizCls,
			JavaClass intCls, String filter, Direction direction) {

		String[] intAtrs = valueMap.getIntermediateAtrs();
		String[] bizAtrs = valueMap.getDomainAtrs();
		ValueMapKind mapKind = valueMap.getMapKind();
		boolean iterative = valueMap.getOwner().isIterative()
				&& mapKind != ValueMapKind.iteratorCN;

		if (direction == Direction.intermediateToBizCN) {
			// s2d
			boolean mapByElement = valueMap.getToDomainArrayElement();
			return ReflectionUtil.hasValidSignature(filter, intCls, bizCls,
					intAtrs, bizAtrs, mapKind, mapByElement, iterative);
		}

		// d2s
		boolean mapByElement = valueMap.getToIntermediateArrayElement();
		// In the domain-to-intermediate direction a primary-key map is checked like a normal map.
		// Domain and intermediate arguments are swapped because the filter converts from domain.
		if (mapKind == ValueMapKind.pkMapCN)
			mapKind = ValueMapKind.normalCN;

		// NOTE: Reversing domain and intermediate
		return ReflectionUtil.hasValidSignature(filter, bizCls, intCls, bizAtrs,
				intAtrs, mapKind, mapByElement, iterative);
	}

	/**
	 * When the relation map's intermediate class differs, exactly one intermediate attribute must
	 * exist, and its type must equal that of the relation map's single primary-key attribute.
	 */
	private void verifyRelVMap(ValueMap vmap, DataMap map, DataMap relMap,
			JavaClass intCls, List<String> msg) {
		JavaClass relIntCls = m_reflectMgr.getNamedClass(relMap
				.getIntermediateClass());
		String[] intAtrs = vmap.getIntermediateAtrs();

		if (relIntCls == null) {
			msg.add(LStr.make("msgClsNotExists", relMap.getIntermediateClass())
					.toString());
		} else if (!intCls.equals(relIntCls)) {
			if (intAtrs == null || intAtrs.length == 0) {
				msg.add(LStr.make("msgRelMapNullAtrs", m_valueMap.toString())
						.toString());
			} else if (intAtrs.length > 1) {
				msg.add(LStr.make("msgRelMapClsMismatch", intCls.getName(),
						relIntCls.getName()).toString());
			} else {
				JavaAttribute atr = intCls.getAttribute(intAtrs[0]);

				if (atr == null) {
					msg.add(LStr.make("msgAtrNotFound", intAtrs[0],
							intCls.getName()).toString());
				} else {
					ValueMap pkMap = relMap.getPKValueMap();
					if (pkMap == null) {
						msg.add(LStr.make("msgRelMapPkReq").toString());
					} else if (pkMap.getIntermediateAtrs() == null
							|| pkMap.getIntermediateAtrs().length != 1) {
						msg.add(LStr.make("msgRelMapOneAtr", intCls.getName(),
								relIntCls.getName()).toString());
					} else {
						String atrName = pkMap.getIntermediateAtrs()[0];
						JavaAttribute pkAtr = relIntCls.getAttribute(atrName);
						if (pkAtr == null) {
							msg.add(LStr.make("msgAtrNotFound", atrName,
									relIntCls.getName()).toString());
						} else if (!pkAtr.getType().equals(atr.getType())) {
							msg.add(LStr.make("msgRelMapPkMatch",
									pkAtr.getName(), atr.getName()).toString());
						}
					}
				}
			}
		}
	}

	private void verifySubDataMap(DataMap map, DataMap subMap, String fieldTag,
			JavaClass fromCls, JavaClass toCls, String[] fromAtrs,
			String[] toAtrs, List<String> msg) {
		// This message does not stop the method; index 0 is still read below.
		if (fromAtrs == null || fromAtrs.length != 1 || toAtrs == null
				|| toAtrs.length != 1) {
			addErrorWithFieldTag(msg, fieldTag, LStr.make("msgSubMap1To1",
					m_valueMap.toString()).toString());
		}
		JavaAttribute fromAtr = fromCls.getAttribute(fromAtrs[0]);
		JavaAttribute toAtr = toCls.getAttribute(toAtrs[0]);
		JavaClass fromAtrType = fromAtr.getType();
		JavaClass toAtrType = toAtr.getType();
		JavaClass fromType = fromAtrType;
		JavaClass toType = toAtrType;

		boolean fromIsComp = (fromAtrType.isArray() || fromAtrType
				.isCollection());
		boolean toIsComp = (toAtrType.isArray() || toAtrType.isCollection());

		// When both sides are multi-valued, item types are compared. When only one side is an
		// array, its component type is compared with the other side's whole type.
		if (fromIsComp && toIsComp) {
			fromType = fromAtr.getListItemType();
			toType = toAtr.getListItemType();
		} else if (fromAtrType.isArray() && !toAtrType.isArray()) {
			fromType = fromAtrType.getComponentType();
		} else if (!fromAtrType.isArray() && toAtrType.isArray()) {
			toType = toAtrType.getComponentType();
		} else if (fromIsComp != toIsComp) {
			addErrorWithFieldTag(msg, fieldTag, LStr.make("msgSubMapArrMatch")
					.toString());
		}

		if (fromType.isPrimitiveClass() || toType.isPrimitiveClass()) {
			addErrorWithFieldTag(msg, fieldTag, LStr.make("msgSubMapNonPrim")
					.toString());
		}

		// verify subMap
		if (!fromType.getName().equals("java.lang.Object")
				&& !toType.getName().equals("java.lang.Object")) {
			JavaClass subBizCls = m_reflectMgr.getNamedClass(subMap
					.getDomainClass());
			JavaClass subIntCls = m_reflectMgr.getNamedClass(subMap
					.getIntermediateClass());
			Direction direction = subMap.getDirection();

			// The sub map is accepted if it fits in either orientation. The source must be
			// assignable to one of its classes, its other class must be assignable to the target,
			// and its direction must allow that way.
			if (subBizCls == null
					|| subIntCls == null
					|| ((direction == Direction.intermediateToBizCN || !subBizCls
							.isAssignableFrom(fromType)) || !toType
							.isAssignableFrom(subIntCls))
					&& ((direction == Direction.bizToIntermediateCN || !subIntCls
							.isAssignableFrom(fromType)) || !toType
							.isAssignableFrom(subBizCls))) {
				addErrorWithFieldTag(
						msg,
						fieldTag,
						LStr.make("msgSubMapNotValid", subMap.toString(),
								m_valueMap.toString()).toString());
			}
		}
	}

	// Checks if related auto-conversion types exist for the given from-to types.
	private boolean isAutoConvertable(JavaClass fromType, JavaClass toType) {
		// The predefined conversions are tried before those stored in the repository; any match is
		// enough.
		AutoConversionMap predefinedMap = DataMapRepositoryUtil.getPredefinedAutoConversion(m_repository);
		if (predefinedMap != null) {
			if (DataMapRepositoryUtil.isAutoConvertable(predefinedMap.getList(), fromType, toType)) {
				return true;
			}
		}

		Iterator<AutoConversionMap> it = m_repository.autoConvMapIterator();
		while (it.hasNext()) {
			AutoConversionMap map = it.next();
			if (DataMapRepositoryUtil.isAutoConvertable(map.getList(),
					fromType, toType)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only intermediate classes that are XML elements qualify. An XML-element attribute that
	 * auto-converts both ways is left to the ordinary checks below.
	 */
	private boolean isXmlVMap(JavaClass bizAtrType, JavaClass intAtrType,
			JavaClass intCls) {
		if (intCls == null)
			return false;

		ReflectionManager reflectMgr = intCls.getReflectionManager();
		JavaClass xmlElmntCls = reflectMgr
				.getNamedClass("mellano.epi.xml.internal.XmlElementCls");
		if (xmlElmntCls == null || !xmlElmntCls.isAssignableFrom(intCls)) {
			return false;
		}

		if (intAtrType == null || bizAtrType == null) {
			return false;
		}

		if (xmlElmntCls.isAssignableFrom(intAtrType)) {
			// the intermediate value is xml-element. Does a custom mapping
			// exist
			if (isAutoConvertable(intAtrType, bizAtrType)
					&& isAutoConvertable(bizAtrType, intAtrType))
				return false;
			else
				return true;
		}

		if (intAtrType.isCollection() && bizAtrType.isCollection()) {
			// these types may be XML collections/arrays
			return true;
		}

		return false;
	}

	/**
	 * @return 100 if no filter is required. Otherwise 0 if only the domain
	 *         requires a filter, 1 if only the intermediate requires a filter
	 *         and 2 if both require filters.
	 */
	private int needsFilter(DataMap map, ValueMap valueMap, JavaClass intCls,
			JavaClass bizCls) {

		// check direction to see if we need 1 or 2 filters. By default, we
		// assume we need 2 filters.
		int direction;
		// 0 means only intermediate-to-domain is used, 1 only domain-to-intermediate, 2 both. The
		// same code is returned when no automatic mapping is possible.
		Direction directionEnum = valueMap.getDirection();
		if (directionEnum == Direction.intermediateToBizCN) {
			direction = 0; // only one - domain
		} else if (directionEnum == Direction.bizToIntermediateCN) {
			direction = 1; // only one - intermediate
		} else {
			direction = 2; // need both
		}

		// Allow iterative mapping of one atr whose type is
		// collection/array
		// notice: the number of atrs in primary-key maps should also be 1
		// checking if this is a mapping of one-to-one size
		String[] intAtrs = valueMap.getIntermediateAtrs();
		// Several intermediate attributes cannot be auto-mapped, except in relational maps.
		if (!((intAtrs != null && intAtrs.length == 1) || valueMap.getMapKind() == ValueMapKind.relationalCN)) {
			return direction;
		}

		// we have one intermediate - now, lets see if there is one domain
		String[] bizAtrs = valueMap.getDomainAtrs();
		if (bizAtrs == null || bizAtrs.length != 1) {
			return direction;
		}

		if (valueMap.getMapKind() == ValueMapKind.relationalCN) {
			return 100;
		}

		JavaAttribute bizAtr = bizCls.getAttribute(bizAtrs[0]);
		JavaClass bizType = bizAtr.getType();
		if (bizType.isCollection() && map.isIterative()) {
			bizType = bizAtr.getCollectionType();
		}

		// -----------
		JavaAttribute intAtr = intCls.getAttribute(intAtrs[0]);

		JavaClass intType = intAtr.getType();
		if (intType == null) {
			return direction;
		}

		if (isXmlVMap(bizType, intType, intCls)) {
			return 100; // XML vmaps are always automatic
		}

		// is it a fk? but does it have an intermediate PK?
		if (valueMap.getMapKind() == ValueMapKind.fkMapCN) {
			// why check pk and not Business-Object? We cannot use
			// BusinessObject
			// since the business-class may be alien and not implement
			// businessObject.
			// Lets keep on the safe side and make in more permissive
			String pkAtrName = bizType.getPrimaryKeyName();
			// A foreign key is compared through the referenced type's primary-key type, which
			// needs no BusinessObject interface.
			if (pkAtrName == null) {
				return direction;
			}
			JavaAttribute pkAtr = bizType.getAttribute(pkAtrName);
			if (pkAtr == null) {
				return direction; // Lets assume we will have mandatory filter
			}
			bizType = pkAtr.getType();
		}

		// Handle mapping between multiplicity
		if ((intType.isArray() || intType.isCollection())
				&& (bizType.isArray() || bizType.isCollection())) {
			if (intType.isArray()) {
				intType = intType.getComponentType();
			} else {
				intType = intAtr.getCollectionType();
			}
			if (bizType.isArray()) {
				bizType = bizType.getComponentType();
			} else {
				bizType = bizAtr.getCollectionType();
			}
		}

		// ENUM synchronization means that we can implicitly map enum-related
		// values
		if (bizType.isEnum() && (intType.isPrimitiveClass() || intType.isEnum())) {
			return 100; // rely on implicit mapping
		}
		if (intType.isEnum() && (bizType.isPrimitiveClass() || bizType.isEnum())) {
			return 100; // rely on implicit mapping
		}
		// ----

		// Handle implicit mapping between primitives
		if (intType.isPrimitiveClass() || intType.isEnum() || intType.getName().equals("java.lang.Object")) {
			JavaClass encodedStringCls = m_reflectMgr
					.getNamedClass("mellano.epi.domains.EncodedStringType$EncodedString");
			if (encodedStringCls != null
					&& encodedStringCls.isAssignableFrom(bizType)) {
				// encoded-string is mapped implicitly
				return 100; // the magic number is for implicitly mapping.
			}
		}

		// check if atrs are auto-convertable
		int filterNeeded = 0;
		// Bit 2 marks a missing domain-to-intermediate conversion, and bit 1 a missing reverse
		// one. Subtracting 1 maps 1, 2 and 3 to the codes 0, 1 and 2.
		if (direction != 0 && !isAutoConvertable(bizType, intType))
			filterNeeded |= 2;
		if (direction != 1 && !isAutoConvertable(intType, bizType))
			filterNeeded |= 1;
		if (filterNeeded != 0)
			return filterNeeded - 1;

		// finally - we can safely say that we need no filter

		return 100; // the magic number is for implicitly mapping.
	}

	/**
	 * The result has one entry per name, with null where no attribute resolved. Null or empty
	 * names add a message and give an empty array.
	 */
	private JavaAttribute[] validateAtrs(JavaClass cls, String[] atrNames,
			List<String> msg) {
		JavaAttribute[] atrs = new JavaAttribute[atrNames == null ? 0 : atrNames.length];

		if (atrNames == null || atrNames.length == 0) {
			msg.add(LStr.make("msgNoMappedAtrs", cls.getName()).toString());
		} else {
			for (int i = 0; i < atrNames.length; i++) {
				atrs[i] = cls.getAttribute(atrNames[i]);
				if (atrs[i] == null) {
					msg.add(LStr.make("msgAtrNotFound", atrNames[i],
							cls.getName()).toString());
				}
			}
		}

		return atrs;
	}

	private void checkReadable(JavaAttribute[] atrs, List<String> msg) {
		for (int i = 0; i < atrs.length; i++) {
			if (atrs[i].isWriteOnly()) {
				msg.add(LStr.make("msgSrcAtrIsWriteOnly", atrs[i].getName(),
						atrs[i].getDeclaringClass().getName()).toString());
			}
		}
	}

	private void checkWritable(JavaAttribute[] atrs, List<String> msg) {
		for (int i = 0; i < atrs.length; i++) {
			if (atrs[i].isReadOnly()) {
				msg.add(LStr.make("msgTrgAtrIsReadOnly", atrs[i].getName(),
						atrs[i].getDeclaringClass().getName()).toString());
			}
		}
	}

	private static void addErrorWithFieldTag(List<String> errors,
			String fieldTag, String errorString) {
		if (fieldTag == null)
			fieldTag = "<unknown>";
		// Messages take the form tag@@@text; a null tag becomes <unknown>.
		errors.add(fieldTag + "@@@" + errorString);
	}
}

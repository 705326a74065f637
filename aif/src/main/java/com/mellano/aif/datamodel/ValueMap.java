/*
 * Holds the settings of a value map between domain and intermediate attributes, with a parallel
 * set of properties for the to-domain and to-intermediate sides: attribute names, data map,
 * filter, expression, condition, paging text and description. Every setter hands the old and new
 * value to setDirtyIfDiff before storing. String setters turn empty text into null, so blank and
 * unset look alike. Setting an expression or condition also sets the matching IsJava flag, and
 * setMapKind reaches into the owning data map. copyTo replays every property through another
 * instance's setters.
 */
package com.mellano.aif.datamodel;

import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.ValueMapKind;

import java.util.Arrays;

public class ValueMap extends OmdObject implements DataMapChild {

	/* -----  Constants  -------------------------------------------------------------- */

	private static final long serialVersionUID = 3176737009723791500L;

	/**
	 * Constant for empty array
	 */
	public static final ValueMap [] VALUE_MAP_ARRAY0 = new ValueMap [0];

	/* -----  Data members  ----------------------------------------------------------- */

	private boolean isConstraint = false;
	private Direction direction = Direction.bothCN;
	/**
	 * Attribute arrays start null rather than empty, so getDomainAtrs and getIntermediateAtrs may
	 * return null until something is set.
	 */
	private String[] domainAtrs = null;
	private String[] intermediateAtrs = null;
	private DataMap toDomainDataMap = null;
	private DataMap toIntermediateDataMap = null;
	private String toDomainFilter = null;
	private String toIntermediateFilter = null;
	protected String toIntermediateExpr = null;
	protected String toDomainExpr = null;
	protected String toDomainCondition = null;
	private boolean toDomainArrayElement = false;

	protected String toIntermediateCondition = null;
	private boolean toIntermediateArrayElement = false;

	/**
	 * Flags derived from the expression and condition setters: each becomes true after non-blank
	 * text is set and false after null or "" is set, but calling its own setter afterwards
	 * overrides that.
	 */
	private boolean toDomainIsJavaExpr = false;
	private boolean toIntermediateIsJavaExpr = false;

	private boolean toIntermediateIsJavaCond = false;
	private boolean toDomainIsJavaCond = false;
	
	private ValueMapKind mapKind = ValueMapKind.normalCN;

	private String toDomainPageSize = null;
	private String toDomainPageNumber = null;
	private String toIntermediatePageSize = null;
	private String toIntermediatePageNumber = null;

	private String domainDescription = null;
	private String intermediateDescription = null;

	/* -----  Constructors  ----------------------------------------------------------- */

	/**
	 * Creates a value map owned by the given data map.
	 */
	ValueMap(DataMap owner) {
		// Package-private, so only code in this package can create a map already tied to its
		// owning data map; the public constructor leaves owner unset.
		this.owner = owner;
	}

	/**
	 * Simple public constructor.
	 */
	public ValueMap() {
	}

	/* -----  Implementation  --------------------------------------------------------- */

	public boolean getIsConstraint() {
		return isConstraint;
	}

	public void setIsConstraint(boolean flag) {
		// Passes the old value before the assignment; with the two lines swapped, setDirtyIfDiff
		// would receive the new value twice.
		setDirtyIfDiff(isConstraint, flag);
		isConstraint = flag;
	}

	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction dir) {
		setDirtyIfDiff(direction, dir);
		direction = dir;
	}

	public String[] getDomainAtrs() {
		return domainAtrs;
	}

	public void setDomainAtrs(String[] atrs) {
		setDirtyIfDiff(domainAtrs, atrs);
		domainAtrs = atrs;
	}

	/**
	 * Add a domain attribute
	 */
	public void addDomainAtrs(String atr) {
		// A name already present is ignored, so adding "a" twice leaves one entry and does not
		// call setDomainAtrs the second time.
		if (!ArrayUtil.contains(domainAtrs, atr)) {
			setDomainAtrs(ArrayUtil.addItem(domainAtrs, atr));
		}
	}

	/**
	 * Remove a domain attribute
	 */
	public void removeDomainAtrs(String atr) {
		// Unlike add, this always calls the setter, so setDirtyIfDiff runs even when the name was
		// not present.
		setDomainAtrs(ArrayUtil.removeItem(domainAtrs, atr));
	}

	public String[] getIntermediateAtrs() {
		return intermediateAtrs;
	}

	public void setIntermediateAtrs(String[] atrs) {
		setDirtyIfDiff(intermediateAtrs, atrs);
		intermediateAtrs = atrs;
	}

	/**
	 * Add an intermediate attribute
	 */
	public void addIntermediateAtrs(String atr) {
		if (!ArrayUtil.contains(intermediateAtrs, atr)) {
			setIntermediateAtrs(ArrayUtil.addItem(intermediateAtrs, atr));
		}
	}

	/**
	 * Remove an intermediate attribute
	 */
	public void removeIntermediateAtrs(String atr) {
		setIntermediateAtrs(ArrayUtil.removeItem(intermediateAtrs, atr));
	}

	public DataMap getToDomainDataMap() {
		return toDomainDataMap;
	}

	public void setToDomainDataMap(DataMap map) {
		setDirtyIfDiff(toDomainDataMap, map);
		toDomainDataMap = map;
	}

	public DataMap getToIntermediateDataMap() {
		return toIntermediateDataMap;
	}

	public void setToIntermediateDataMap(DataMap map) {
		setDirtyIfDiff(toIntermediateDataMap, map);
		toIntermediateDataMap = map;
	}

	public String getToDomainFilter() {
		return toDomainFilter;
	}

	public void setToDomainFilter(String filter) {
		// Blank text becomes null before the comparison, so null and "" reach setDirtyIfDiff as
		// the same value.
		if (filter != null && filter.length() == 0) {
			filter = null;
		}
		setDirtyIfDiff(toDomainFilter, filter);
		toDomainFilter = filter;
	}

	public String getToIntermediateFilter() {
		return toIntermediateFilter;
	}

	public void setToIntermediateFilter(String filter) {
		if (filter != null && filter.length() == 0) {
			filter = null;
		}
		setDirtyIfDiff(toIntermediateFilter, filter);
		toIntermediateFilter = filter;
	}

	public String getToDomainExpr() {
		return toDomainExpr;
	}

	public void setToDomainExpr(String expr) {
		if (expr != null && expr.length() == 0) {
			expr = null;
		}
		// The IsJava flag follows whether text is present: "x+1" sets it true, while "" or null
		// sets it false, before the expression itself is stored.
		setToDomainIsJavaExpr(expr != null);
		setDirtyIfDiff(toDomainExpr, expr);
		
		toDomainExpr = expr;
	}

	public String getToIntermediateExpr() {
		return toIntermediateExpr;
	}

	public void setToIntermediateExpr(String expr) {
		if (expr != null && expr.length() == 0) {
			expr = null;
		}
		setToIntermediateIsJavaExpr(expr != null);
		setDirtyIfDiff(toIntermediateExpr, expr);		
		toIntermediateExpr = expr;
	}

	public String getToDomainCondition() {
		return toDomainCondition;
	}

	public void setToDomainCondition(String expr) {
		if (expr != null && expr.length() == 0) {
			expr = null;
		}
		// Same pattern for conditions: the matching IsJavaCond flag is recomputed from whether any
		// text remains after blank-to-null.
		setToDomainIsJavaCond(expr != null);
		setDirtyIfDiff(toDomainCondition, expr);
		toDomainCondition = expr;
	}

	public String getToIntermediateCondition() {
		return toIntermediateCondition;
	}

	public void setToIntermediateCondition(String expr) {
		if (expr != null && expr.length() == 0) {
			expr = null;
		}
		setToIntermediateIsJavaCond(expr != null);
		setDirtyIfDiff(toIntermediateCondition, expr);		
		toIntermediateCondition = expr;
	}

	public boolean getToDomainArrayElement() {
		return toDomainArrayElement;
	}

	public void setToDomainArrayElement(boolean flag) {
		setDirtyIfDiff(toDomainArrayElement, flag);
		toDomainArrayElement = flag;
	}

	public boolean getToIntermediateArrayElement() {
		return toIntermediateArrayElement;
	}

	public void setToIntermediateArrayElement(boolean flag) {
		setDirtyIfDiff(toIntermediateArrayElement, flag);
		toIntermediateArrayElement = flag;
	}

	public boolean getToDomainIsJavaExpr() {
		return toDomainIsJavaExpr;
	}

	public void setToDomainIsJavaExpr(boolean flag) {
		setDirtyIfDiff(toDomainIsJavaExpr, flag);
		toDomainIsJavaExpr = flag;
	}

	public boolean getToIntermediateIsJavaExpr() {
		return toIntermediateIsJavaExpr;
	}

	public void setToIntermediateIsJavaExpr(boolean flag) {
		setDirtyIfDiff(toIntermediateIsJavaExpr, flag);
		toIntermediateIsJavaExpr = flag;
	}

	public boolean getToDomainIsJavaCond() {
		return toDomainIsJavaCond;
	}

	public void setToDomainIsJavaCond(boolean flag) {
		setDirtyIfDiff(toDomainIsJavaCond, flag);
		toDomainIsJavaCond = flag;
	}

	public boolean getToIntermediateIsJavaCond() {
		return toIntermediateIsJavaCond;
	}

	public void setToIntermediateIsJavaCond(boolean flag) {
		setDirtyIfDiff(toIntermediateIsJavaCond, flag);
		toIntermediateIsJavaCond = flag;
	}

	public ValueMapKind getMapKind() {
		return mapKind;
	}

	public void setMapKind(ValueMapKind kind) {
		// Delete relation map object if kind of relational ValueMap
		if (mapKind == ValueMapKind.relationalCN) {	
			if (mapKind != kind) {
				getOwner().setRelationMap(null);
			}
		}
		
		// Iterator or pk setting implies constraint
		if (kind == ValueMapKind.iteratorCN || kind == ValueMapKind.pkMapCN) {
			if (mapKind != kind) {
				setIsConstraint(true); 
			}
		}
		setDirtyIfDiff(mapKind, kind);
		mapKind = kind;
	}

	public String getToDomainPageSize() {
		return toDomainPageSize;
	}

	public void setToDomainPageSize(String expr) {
		// Paging values are kept as text and only normalized from blank to null here; they are not
		// parsed or range-checked.
		if (expr != null && expr.length() == 0) {
			expr = null;
		}
		setDirtyIfDiff(toDomainPageSize, expr);
		toDomainPageSize = expr;
	}

	public String getToDomainPageNumber() {
		return toDomainPageNumber;
	}

	public void setToDomainPageNumber(String expr) {
		if (expr != null && expr.length() == 0) {
			expr = null;
		}
		setDirtyIfDiff(toDomainPageNumber, expr);
		toDomainPageNumber = expr;
	}

	public String getToIntermediatePageSize() {
		return toIntermediatePageSize;
	}

	public void setToIntermediatePageSize(String expr) {
		if (expr != null && expr.length() == 0) {
			expr = null;
		}
		setDirtyIfDiff(toIntermediatePageSize, expr);
		toIntermediatePageSize = expr;
	}

	public String getToIntermediatePageNumber() {
		return toIntermediatePageNumber;
	}

	public void setToIntermediatePageNumber(String expr) {
		if (expr != null && expr.length() == 0) {
			expr = null;
		}
		setDirtyIfDiff(toIntermediatePageNumber, expr);
		toIntermediatePageNumber = expr;
	}

	public String getDomainDescription() {
		return domainDescription;
	}

	public void setDomainDescription(String description) {
		if (description != null && description.length() == 0) {
			description = null;
		}
		setDirtyIfDiff(domainDescription, description);
		domainDescription = description;
	}

	public String getIntermediateDescription() {
		return intermediateDescription;
	}

	public void setIntermediateDescription(String description) {
		if (description != null && description.length() == 0) {
			description = null;
		}
		setDirtyIfDiff(intermediateDescription, description);
		intermediateDescription = description;
	}

	/* -----  Abstract implementation  ------------------------------------------------ */

	public void discard() {
	}

	/* -----  Overrides  -------------------------------------------------------------- */

	public void copyTo(ValueMap copy) {
		// Attribute arrays go through ArrayUtil.strArrCopy, while the data maps below are passed
		// by reference, so the copy points at the same DataMap objects as this one.
		copy.setDomainAtrs( ArrayUtil.strArrCopy(getDomainAtrs()) );
		copy.setIntermediateAtrs( ArrayUtil.strArrCopy(getIntermediateAtrs()) );
		copy.setIsConstraint( getIsConstraint() );
		copy.setToDomainArrayElement( getToDomainArrayElement() );
		copy.setToDomainCondition( getToDomainCondition() );
		copy.setToDomainDataMap( getToDomainDataMap() );
		copy.setToDomainExpr( getToDomainExpr() );
		copy.setToDomainFilter( getToDomainFilter() );
		// Runs after setToDomainCondition, which recomputed the flag from the text, so this map's
		// stored flag wins; the same holds for the other IsJava lines.
		copy.setToDomainIsJavaCond( getToDomainIsJavaCond() );
		copy.setToDomainIsJavaExpr( getToDomainIsJavaExpr() );
		copy.setToIntermediateArrayElement( getToIntermediateArrayElement() );
		copy.setToIntermediateCondition( getToIntermediateCondition() );
		copy.setToIntermediateDataMap( getToIntermediateDataMap() );
		copy.setToIntermediateExpr( getToIntermediateExpr() );
		copy.setToIntermediateFilter( getToIntermediateFilter() );
		copy.setToIntermediateIsJavaCond( getToIntermediateIsJavaCond() );
		copy.setToIntermediateIsJavaExpr( getToIntermediateIsJavaExpr() );
		copy.setToDomainPageSize( getToDomainPageSize() );
		copy.setToDomainPageNumber( getToDomainPageNumber() );
		copy.setToIntermediatePageSize( getToIntermediatePageSize() );
		copy.setToIntermediatePageNumber( getToIntermediatePageNumber() );
		copy.setDirection( getDirection() );
		// Runs after setIsConstraint. For a source with kind iteratorCN and isConstraint false, a
		// copy still at the default normalCN ends with isConstraint true, because the kind change
		// forces it.
		copy.setMapKind( getMapKind() );
		copy.setDomainDescription( getDomainDescription() );
		copy.setIntermediateDescription( getIntermediateDescription() );
	} // end of copyTo

	public String toString() {
		// Arrays.toString prints a null array as "null", for example "ValueMap: [a, b] - null".
		return "ValueMap: " + Arrays.toString(domainAtrs)
			+ " - " + Arrays.toString(intermediateAtrs);
	} // end of toString
	
	/**
	 * @return owner of this valuemap
	 */
	public @DoNotSave DataMap getOwner() {
		// Casts the inherited owner; a map from the public constructor returns null here until
		// owner is assigned.
		return (DataMap)owner;
	}
} // end of ValueMap

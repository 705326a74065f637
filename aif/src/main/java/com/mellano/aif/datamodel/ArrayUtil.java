package com.mellano.aif.datamodel;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Helpers for the typed arrays that hold the children of model objects.
 */
public class ArrayUtil {

	/**
	 * @return <code>true</code> if the array holds an item equal to <code>item</code>.
	 */
	public static boolean contains(Object[] items, Object item) {
		if (items == null)
			return false;
		for (int i = 0; i < items.length; i++) {
			// Equality that accepts null: a null item matches a null slot.
			if (item == null ? items[i] == null : item.equals(items[i]))
				return true;
		}
		return false;
	}

	/**
	 * @return a new array of the same type holding the items followed by <code>item</code>.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] addItem(T[] items, T item) {
		// The new array's component type is the item's runtime class, so the item must be
		// non-null. For example, addItem(null, "a") gives a String[] holding "a".
		if (items == null) {
			T[] result = (T[]) Array.newInstance(item.getClass(), 1);
			result[0] = item;
			return result;
		}
		// copyOf keeps the component type of items.
		T[] result = Arrays.copyOf(items, items.length + 1);
		result[items.length] = item;
		return result;
	}

	/**
	 * @return a new array of the same type without the first item equal to <code>item</code>,
	 *         or the given array if it holds no such item.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] removeItem(T[] items, T item) {
		if (items == null)
			return null;
		for (int i = 0; i < items.length; i++) {
			if (item == null ? items[i] == null : item.equals(items[i])) {
				// Removes only the first match. When nothing matches, the same instance is
				// returned, so comparing by identity tells whether anything was removed.
				T[] result = (T[]) Array.newInstance(items.getClass().getComponentType(), items.length - 1);
				System.arraycopy(items, 0, result, 0, i);
				System.arraycopy(items, i + 1, result, i, items.length - i - 1);
				return result;
			}
		}
		return items;
	}

	/**
	 * @return a copy of the array, or <code>null</code> for <code>null</code>.
	 */
	public static String[] strArrCopy(String[] items) {
		// Shallow copy. The strings are shared.
		return items == null ? null : (String[]) items.clone();
	}
}

package com.mellano.aif.notify;

import java.util.Arrays;
import java.util.Iterator;

/**
 * An abstract base class for implementing an <code>Input</code>
 * that delegates to another existing implementation with some filtering
 * or modification.
 */
public abstract class InputAdapter
    extends AbstractInput
{
  /**
   * @see Input#contains(String)
   */
  public boolean contains(String key)
  {
    // keys() is called afresh by contains, size and keysIterator, so each sees the keys as they
    // are at that moment.
    return indexOf(key) >= 0;
  }

  /**
   * @see Input#size()
   */
  public int size()
  {
    return keys().length;
  }

  /**
   * @see Input#keysIterator()
   */
  public Iterator keysIterator()
  {
    // Removing through this iterator is not supported, because the list from Arrays.asList has a
    // fixed size.
    return Arrays.asList(keys()).iterator();
  }

  /* ------------------------------------------------------------------------
   * Abstract method for getting the keys.
   * ------------------------------------------------------------------------ */

  /**
   * Get all keys.
   * The implementation must not return <code>null</code>.
   * It can return an empty array instead.
   *
   * @return all keys
   */
  protected abstract String[] keys();

  /* ------------------------------------------------------------------------
   * Protected helper methods.
   * ------------------------------------------------------------------------ */

  /**
   * Get the index of key in the array returned by <code>keys()</code>
   *
   * @param key name of the field
   *
   * @return index of the field, or -1 if the key does not exist.
   */
  protected int indexOf(String key)
  {
    // Linear scan. A null key never matches and yields -1, because String.equals(null) is false.
    String[] myKeys = keys();
    for (int i = 0; i < myKeys.length; i++)
    {
      if (myKeys[i].equals(key))
      {
        return i;
      }
    }

    return -1;
  }
}

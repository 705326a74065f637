package com.mellano.aif.repository;

import mellano.core.jdom.Element;

public abstract class  Visitor {
  Object[] m_Type;

  /**
   * Keeps the given array itself, not a copy, and getType returns that same array.
   */
  public Visitor ( Object []type ) {
    m_Type = type;
  }

  public Object [] getType () {
    return m_Type;
  }

  /**
   * This method must be overridden  in child classes to
   * handle the visited element.
   *
   * @return the visited argument, handled
   */
  public abstract Object visit ( Element e );

}

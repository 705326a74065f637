package com.mellano.aif.datamodel;

import java.util.ArrayList;
import java.util.List;

public abstract class AnnotateableModelObject extends ModelObject
{
	private static final long serialVersionUID = 1L;
	protected List<Annotation> m_Annotations = new ArrayList<Annotation>();
	
	public AnnotateableModelObject()
	{
		
	}
	
	
	/**
	 * add Annotation to the m_Annotations list when each Annotation state is same
	 * as this AnnotateableModelObject state. Also when calling change(),
	 * the annotation list will be loaded and changed is signalled to all listeners.
	 */
	public void add(Annotation ann)
	{
		if (ann != null)
		{
			m_Annotations.add(ann);
      // Each added annotation takes this object's state and reports its changes to this object. A
      // null annotation is ignored.
      ann.setState(getState());
      ann.addListener(this);
			change();
		}

	}

  /**
   * Remove the Annotation from the m_Annotations list.
   * Also when calling change(),
   * the annotation list will be loaded and changed is signalled to all listeners.
   *
   */
	public void remove(Annotation ann)
  {
    // Listener removal and change() happen only when the annotation was actually in the list.
    if ( ( ann != null ) && ( m_Annotations.remove( ann ) ) )
    {
      ann.removeListener( this );
      change();
    }
  }

  /**
   * @return the m_Annotations list contained in the AnnotateableModelObject.
   */
	public Annotation[] getAnnotations()
	{
		return (Annotation[]) m_Annotations.toArray(Annotation.EMPTY_ARRAY);
	}

  /**
   * @param ann -  set the m_Annotations list contained in the AnnotateableModelObject.
   * Also when calling change(),
   * the annotation list will be loaded and changed is signalled to all listeners.
   */
	public void setAnnotations(Annotation [] ann)
	{
    // add() signals change() once per non-null element and skips null entries. change() then runs
    // once more, even for a null or empty array.
    m_Annotations.clear();
    if ( ann != null )
    {
      for ( int i = 0; i < ann.length; i++ )
      {
        add( ann[ i ] );
      }
    }    	
    change();
	}	

}

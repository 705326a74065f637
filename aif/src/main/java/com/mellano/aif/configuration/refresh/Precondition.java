package com.mellano.aif.configuration.refresh;

/**
 * The precondition which gets invoked before a managed 
 * object is obtained from lifecycle manager.
 */
public interface Precondition<T> {
    
    /**
     * This method gets invoked before the managed object 
     * is obtained from the lifecycle manager. This method
     * may implement, for example, the profile based mapping 
     * between some class, which is managed by lifecycle manager, 
     * and some subclass of this class. If the return value
     * is the same as input value, the profile based lookup fails,
     * and base object gets managed. If the returns value is different
     * from input value, the return value is fetched from lifecycle 
     * manager/
     * @return <code>Class<code> representing managed instance class.
     */
    public Class<T> invoke(Class<T> type);
    
}

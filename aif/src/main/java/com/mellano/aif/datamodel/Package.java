/*
 * Groups data types, exception types and enum types under one id, along with status, release,
 * deprecation and version details. Every type added, whether singly or through a setter, gets a
 * back-reference to this package through setPackage. Scalar setters replace null with a default
 * and call change(). The type lists are exposed only as fresh arrays.
 */
package com.mellano.aif.datamodel;

import com.mellano.aif.repository.FileRepository;

import java.util.ArrayList;
import java.util.List;

public class Package extends PrimaryModelObject implements Identifiable {
 
	private static final long serialVersionUID = 1534984130948748226L;
	public static final Package[] EMPTY_ARRAY = new Package[0];
	
	public static final String LOGGER_NAME = "com.mellano.datatypes.plugin.datamodel";
	
	private String m_Id;
    /**
     * Defaults to DRAFT, and setStatus maps null back to DRAFT.
     */
    private PublishStatus m_Status = PublishStatus.DRAFT;
    private String m_Release = "";
    private boolean m_Deprecated = false;
    private String m_DeprecatedDesc = "";

    private List m_DataTypes = new ArrayList();
    private List m_ExceptionTypes = new ArrayList();
    private List m_EnumTypes = new ArrayList();

    private String m_PackageVersion = "";
    private String m_PacakgeVersionDescription = "";
    private String m_CompatibilityHandlerClassName = "";

    /**
     * Delegates with a null repository and prints a warning to standard output.
     */
    public Package(String id) {
        this( id, null );
        System.out.println("WARNING! In order to initialize the Package please use the following constructor: public Package(String id, FileRepository p_rep)");
    }
    
    public Package(String id, FileRepository p_rep) {
        // Stored in the field inherited from PrimaryModelObject, which getRepository returns.
        m_repository = p_rep;
        m_Id = id;
    }

    public PublishStatus getStatus() {
        return m_Status;
    }
    
    public void setStatus( PublishStatus status ) {
        if( status == null ) status = PublishStatus.DRAFT;
        m_Status = status;
        change();
    }

    public String getRelease() {
        return m_Release;
    }

    public void setRelease( String rel ) {
        // A null release is stored as an empty string.
        if( rel == null ) rel = "";
        m_Release = rel;
        change();
    }

    public DataType[] getDataTypes() {
        // Builds a new typed array on each call, so callers cannot change the list through it.
        return (DataType[])m_DataTypes.toArray( DataType.EMPTY_ARRAY );
    }

    /**
     * Replaces the whole list; a null array leaves it empty, and a null element throws
     * NullPointerException when addDataType calls setPackage on it.
     */
    public void setDataTypes( DataType[] dataTypes ) {
        m_DataTypes.clear();
        if( dataTypes != null ) {
        	for ( int i = 0; i < dataTypes.length; i++ ) {
            	addDataType( dataTypes[ i ] );
                dataTypes[ i ].setPackage( this );
			}
        }
    }

    public void add( DataType dataType ) {
    	// Null types are skipped rather than added.
    	if ( dataType != null ) {
    	    addDataType( dataType );
    	}
   
    }
    /**
     * Used both by add and by the list setter, so every path into the list sets the
     * back-reference.
     */
    private void addDataType( DataType dataType ) {
        m_DataTypes.add( dataType );
        dataType.setPackage( this );
    }

    public void remove( DataType dataType ) {
        // Removes by equals; the removed type's package reference is left as it was.
        if( m_DataTypes.remove( dataType ) ) {
        }
    }

    public boolean isDeprecated() {
        return m_Deprecated;
    }
    
    public void setDeprecated( boolean dep ) {
        m_Deprecated = dep;
        change();
    }
    
    public String getDeprecatedDescription() {
        return m_DeprecatedDesc;
    }

    public void setDeprecatedDescription( String dep ) {
        // A null deprecation text is stored as an empty string.
        if( dep == null ) dep = "";
        m_DeprecatedDesc = dep;
        change();
    }    

    public String getId() {
    	return m_Id;
    }
    
    /**
     * Null is stored as "", and the same value is what getName returns.
     */
    public void setId(String packageId) {
        if( packageId == null ) packageId = "";
    	m_Id = packageId;
    	change();            
    }
    
    /**
     * Ids and names share one field; there is no separate name.
     */
    public String getName() {
    	return m_Id;
    }
    

    public ExceptionType[] getExceptionTypes() {
        return (ExceptionType[])m_ExceptionTypes.toArray( ExceptionType.EMPTY_ARRAY );
    }

    /**
     * Same replace rule as setDataTypes, applied to the exception list.
     */
    public void setExceptionTypes( ExceptionType[] excpTypes ) {
        m_ExceptionTypes.clear();
        if( excpTypes != null ) {
        	for ( int i = 0; i < excpTypes.length; i++ ) {
        	    addExceptionType( excpTypes[ i ] );
                excpTypes[ i ].setPackage( this );
			}           
        }
    }

    public void add( ExceptionType excpType ) {
    	if ( excpType != null ) {
        	    addExceptionType( excpType );
    	}

    }
    private void addExceptionType( ExceptionType excpType ) {
        m_ExceptionTypes.add( excpType );
        excpType.setPackage( this );
    }
    
    public void remove( ExceptionType excpType ) {
        if( m_ExceptionTypes.remove( excpType ) ){
        }
    }
    
    public EnumType[] getEnumTypes() {
        return (EnumType[])m_EnumTypes.toArray( EnumType.EMPTY_ARRAY );
    }
    
    /**
     * Same replace rule as setDataTypes, applied to the enum list.
     */
    public void setEnumTypes( EnumType[] entps ) {
        m_EnumTypes.clear();
        if( entps != null ) {
        	for ( int i = 0; i < entps.length; i++ ) {
        	    addEnumType( entps[i] );
                entps[ i ].setPackage( this );
			}
        }    
    }
    
    public void add( EnumType entp ) {
    	if (entp != null) {
    	    addEnumType( entp );
    	}
    }
    
    private void addEnumType( EnumType entp ) {
        m_EnumTypes.add( entp );
        entp.setPackage( this );
    }
    
    public void remove( EnumType entp ) {
        m_EnumTypes.remove( entp );
    }
    
    public void setPackageVersion(String version){
    	m_PackageVersion = Str.safe(version);
    	change();    
    }
    
    public String getPackageVersion(){
    	return m_PackageVersion;
    }
    
	public void setPackageVersionDescription(String versionDescription) {
		m_PacakgeVersionDescription = Str.safe(versionDescription);
		change();
	}
    
	public String getPackageVersionDescription() {
		return m_PacakgeVersionDescription;
	}
	
	public void setCompatibilityHandlerClassName(String CompatibilityHandlerClassName) {
		m_CompatibilityHandlerClassName = Str.safe(CompatibilityHandlerClassName);
		change();
	}
    
	public String getCompatibilityHandlerClassName() {
		return m_CompatibilityHandlerClassName;
	}
}

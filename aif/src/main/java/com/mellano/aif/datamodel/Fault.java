/*
 * Holds a fault entry: its name, description, exception class name and a flag for generating a
 * checked exception. Each setter turns null input into a non-null string and calls change().
 * Equality is delegated to ModelObject once the other object is known to be a Fault.
 */
package com.mellano.aif.datamodel;

public class Fault extends ModelObject {

    private static final long serialVersionUID = -3271163487629397725L;

    public static final Fault[] EMPTY_ARRAY = new Fault[0];

    private String m_Name = "";
    private String m_Description = "";
    private String m_ExceptionClassName = "";
    private boolean m_GenerateCheckedException = false;

    public String getExceptionClassName() {
        return m_ExceptionClassName;
    }

    /**
     * Null becomes the empty string, so this value is never null after construction or any call
     * here.
     */
    public void setExceptionClassName(String exceptionClassName) {
        if (exceptionClassName == null) {
            exceptionClassName = "";
        }
        m_ExceptionClassName = exceptionClassName;

        change();
    }

    public String getName() {
        return m_Name;
    }

    /**
     * Applies the same null-to-empty rule as setExceptionClassName.
     */
    public void setName(String name) {
        if (name == null) {
            name = "";
        }
        m_Name = name;

        change();
    }

    public String getDescription() {
        return m_Description;
    }

    public void setDescription(String description) {
        m_Description = Str.safe(description);

        change();
    }

    public boolean isGenerateCheckedException() {
        return m_GenerateCheckedException;
    }

    public void setGenerateCheckedException(boolean generateCheckedException) {
        this.m_GenerateCheckedException = generateCheckedException;

        change();
    }

    /**
     * Produces one line such as Fault(Name = timeout, ExceptionClassName = TimeoutException,
     * GenerateCheckedException = true) followed by a newline. The description is left out.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Fault(Name = " + m_Name);
        sb.append(", ExceptionClassName = " + m_ExceptionClassName);
        sb.append(", GenerateCheckedException = " + m_GenerateCheckedException);
        sb.append(")\n");

        return sb.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mellano.aif.datamodel.ModelObject#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        // Non-Fault objects, including null, are rejected before the inherited comparison runs.
        if (obj instanceof Fault) {
            return super.equals(obj);
        } else
            return false;
    }
}

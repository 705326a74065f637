/*
 * Models an input parameter that can hold nested Input parameters as a tree. State set on a node
 * is pushed down to every descendant, and clone copies the whole tree. Usage checks look through
 * all descendants, so unused branches can be pruned.
 */
package com.mellano.aif.datamodel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Input extends Parameter implements Cloneable {

    public static final Input[] EMPTY_ARRAY = new Input[0];

    private static final long serialVersionUID = 117944635342116L;

    private List m_InputParams = new ArrayList();

    /*
     * (non-Javadoc)
     *
     * @see com.mellano.aif.datamodel.ModelObject#clone()
     */
    public Object clone() {

        Input retval = (Input) super.clone();

        // re-allocate child objects to prevent modifying the 'cloned' object
        retval.m_InputParams = new ArrayList(m_InputParams.size());
        // Each nested input is cloned recursively, so the copy shares no Input objects with the
        // original at any depth.
        for (int i = 0; i < m_InputParams.size(); i++) {
            Input srcObj = (Input) m_InputParams.get(i);
            retval.m_InputParams.add(srcObj.clone());
        }

        // Runs after the new list is filled, so the overridden setState hands this fresh state to
        // the cloned children rather than to the originals.
        retval.setState(new ObjectState(false, true));

        return retval;
    }

    /**
     * A null array clears all nested inputs. Elements must be non-null because addInput calls
     * setState on them. Nested inputs receive this node's state, but no listener is registered on
     * them.
     */
    public void setParamMembers(Input params[]) {
        m_InputParams.clear();
        if (params != null) {
            for (int i = 0; i < params.length; ++i) {
                addInput(params[i]);
            }
        }
        change();
    }

    public Input[] getParamMembers() {
        return (Input[])m_InputParams.toArray(EMPTY_ARRAY);
    }

    public void add(Input nestedParam) {
        if (nestedParam != null) {
            addInput(nestedParam);
            change();
        }
    }

    public void remove(Input nestedParam) {
        if (m_InputParams.remove(nestedParam)) {
            change();
        }
    }

    private void addInput(Input parm) {
        m_InputParams.add(parm);
        parm.setState(getState());
    }

    /**
     * Recurses through the whole tree, so one call updates every descendant.
     */
    public void setState(ObjectState state) {
        super.setState(state);
        for (int i = 0; i < m_InputParams.size(); i++) {
            Input inp = (Input) m_InputParams.get(i);
            inp.setState(state);
        }
    }

    /**
     * Removes the nested parameters that are not used.
     */
    public void pruneUnused() {
        // Only direct children are removed, and change() is not called. A child is kept when it or
        // any of its descendants is used. With children B (unused, holding a used C) and D
        // (unused, no children), D is dropped while B and C stay.
        Iterator i = m_InputParams.iterator();
        while (i.hasNext()) {
            Input inp = (Input) i.next();
            if (!inp.isUsed()) {
                i.remove();
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mellano.aif.datamodel.ModelObject#isUsed()
     */
    public boolean isUsed() {
        // A node counts as used if the inherited check says so or if any descendant is used,
        // searched depth first.
        boolean retval = super.isUsed();
        if (retval)
            return true;

        for (int i = 0; i < m_InputParams.size(); i++) {
            Input inp = (Input) m_InputParams.get(i);
            if (inp.isUsed())
                return true;
        }

        return false;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Input( " + super.toString());

        if (m_InputParams.size() > 0) {
            sb.append("\n  ParamMembers = {\n");
            for (int i = 0; i < m_InputParams.size(); i++)
                sb.append(" [" + i + "] = " + m_InputParams.get(i).toString());

            sb.append("}\n");
        }

        sb.append(")\n");
        return sb.toString();
    }

    public boolean equals(Object obj) {
        if (obj instanceof Input) {
            return super.equals(obj);
        } else
            return false;
    }
}

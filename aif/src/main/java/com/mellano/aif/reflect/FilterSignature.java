/*
 * Plain holder for a return type, static flag and parameter types; params starts empty.
 */
package com.mellano.aif.reflect;

import java.util.ArrayList;
import java.util.List;

public class FilterSignature {
    public JavaClass retType;
    public boolean isStatic;
    public List<JavaClass> params;
    public FilterSignature() {
        params = new ArrayList<JavaClass>();
    }
}

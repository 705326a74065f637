package com.mellano.aif.datamodel.postmapping;

import com.mellano.aif.datamodel.AutoConversion;
import com.mellano.aif.reflect.JavaClass;
import com.mellano.aif.repository.DataMapRepositoryUtil;

import java.util.ArrayList;

/** Registry of all instantiated auto conversions */
public class SnapAutoConversion extends AutoConversion {


  private static final long serialVersionUID = 1L;
  /**
   * This static list is shared by all instances and grows with every construction until clean() is
   * called.
   */
  private static final java.util.List<SnapAutoConversion> autoConvs =
    new ArrayList<SnapAutoConversion>();
  private static SnapAutoConversion[] arrayAC = null;


  public SnapAutoConversion() {
    // Each instance registers itself here as soon as it is constructed.
    autoConvs.add(this);
  }


  /** Empty the list and reset it */
  public static void clean() {
    autoConvs.clear();
    arrayAC = null;
  }


  /** Return true if it is possible to convert fromCls to toCls */
  public static boolean isAutoConvertable(JavaClass fromCls, JavaClass toCls) {
    // The array is built once and then cached. Conversions constructed later are not seen until
    // clean() sets it back to null.
    if (arrayAC == null) {
      arrayAC = autoConvs.toArray(new SnapAutoConversion[autoConvs.size()]);
    }
    return DataMapRepositoryUtil.isAutoConvertable(arrayAC, fromCls, toCls);
  }


  /** Return contstructor expression that will convert between JavaClasses */
  public static String convertExpression(JavaClass from, JavaClass to) {
    if (arrayAC == null) {
      arrayAC = autoConvs.toArray(new SnapAutoConversion[autoConvs.size()]);
    }
    return DataMapRepositoryUtil.convertExpression(arrayAC, from, to);
  }
}

/*
 * Fills in default values and enforces required parameters on operation inputs or outputs, and
 * builds simulated operation results from expressions. The configuration flag from read decides
 * whether missing required values throw. The defaulting pass walks the top-level parameters,
 * defaulting primitive and simple types and recursing through setComplexValue for complex ones.
 * simulate creates a results holder and fills each output from an evaluated expression, recursing
 * through simulateComplex. getValue and setDefaultValue hide three holder kinds: OperationInputs
 * or OperationResults through VoClass accessors, a Map keyed by parameter name, or any other
 * object through the parameter's reflected get and set methods.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.expr.CoreExpr;
import mellano.core.util.ConvertType;
import mellano.core.util.VoClass;

import com.mellano.aif.LStr;
import com.mellano.aif.configuration.refresh.Refreshable;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.datamodel.Parameter;
import com.mellano.aif.repository.Util;
import com.mellano.aif.util.ClassUtil;
import com.mellano.config.CNode;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class RequiredDefaultSimulation implements Refreshable {

	// this config option is used to alow/disallow missing required inputs
	boolean s_allowMissingRequiredParameters = false;

	/**
	 * Passed down the recursion to choose the Input or Output cast and which required-value
	 * exception to throw.
	 */
	static final int INPUTS = 0;
	static final int OUTPUTS = 1;

	/**
	 * One shared evaluator for every simulation expression.
	 */
	static final CoreExpr coreExpr = new CoreExpr();

	public RequiredDefaultSimulation() {
	}

	// This is a callback method from the Refereshable interface.
	@Override
	public void read(CNode aifConfig) {
		// A null config leaves the current flag as it is.
		if (aifConfig == null)
			return;
		s_allowMissingRequiredParameters = aifConfig.getBoolean(
				"AllowMissingRequiredParameters", false);
	}

	void defaultAndRequiredOutputs(Object obj, Operation opr, CoreSession session) {
		// Skips the whole walk when no output has a default and required outputs need not be
		// enforced.
		if (opr.isAnyDefaultOutputs()
				|| (!s_allowMissingRequiredParameters && opr.isAnyRequiredOutputs()))
			defaultAndRequired(obj, opr, session, OUTPUTS);
	}

	void defaultAndRequiredInputs(Object obj, Operation opr, CoreSession session) {
		if (opr.isAnyDefaultInputs()
				|| (!s_allowMissingRequiredParameters && opr.isAnyRequiredInputs()))
			defaultAndRequired(obj, opr, session, INPUTS);
	}

	Object simulate(Object inputs, Operation opr, CoreSession session, boolean inResultMap) {

		// Converted with toMap before it is bound in the expression context under the name
		// "Input".
		if (inputs instanceof OperationInputs) {
			inputs = ((OperationInputs) inputs).toMap();
		}
		Object obj = null;
		// When inResultMap is true, results go into a HashMap keyed by output name. Otherwise the
		// results class is created through its no-arg constructor, and any failure is wrapped in a
		// CoreRuntimeException.
		if (inResultMap) {
			obj = new HashMap();
		} else {
			try {
				Class clazz = ClassUtil.safeForName(opr
						.getOperationResultsClassName());
				obj = clazz.newInstance();
			} catch (Exception ie) {
				throw new CoreRuntimeException(LStr.make(
						"expClassInstantiation", new Object[] { opr.getName(),
								"", opr.getOperationResultsClassName() }), ie);
			}
		}

		Map context = new HashMap();
		context.put("Input", inputs);

		Output[] outs = opr.getOutputParameters();

		for (int i = 0; i < outs.length; i++) {
			// Any non-null simulated value is stored as it is, whatever its type. An output is
			// built member by member through simulateComplex only when no expression gives a
			// value, starting from the output's current value in obj.
			Object simObj = getSimulatedValue(outs[i], context, session);
			if (simObj != null
					&& ConvertType
							.isPrimitiveType(outs[i].getDataType())) {
				setDefaultValue(obj, outs[i], simObj, opr.getName(),
						"", session);
			} else if (simObj != null
					&& ConvertType.isSimpleType(ConvertType
							.getClassFromTypeName(outs[i].getDataType()))) {
				setDefaultValue(obj, outs[i], simObj, opr.getName(),
						"", session);
			} else if (simObj != null) {
				setDefaultValue(obj, outs[i], simObj, opr.getName(),
						"", session);
			} else {
				Object sObj = simulateComplex(getValue(obj, outs[i]), outs[i],
						outs[i].getParamMembers(), context, opr.getName(),
						outs[i].getName(), session);
				setDefaultValue(obj, outs[i], sObj, opr.getName(),
						outs[i].getName(), session);
			}

		}

		return obj;
	}

	private void defaultAndRequired(Object obj, Operation opr, CoreSession session,
			int in_out) {
		Parameter[] prms = null;

		if (in_out == INPUTS)
			prms = opr.getInputParameters();
		else
			prms = opr.getOutputParameters();

		for (int i = 0; i < prms.length; i++) {
			// Primitive and simple values get their default only when checkRequired reports them
			// absent. A required value that is missing throws before any default is applied,
			// unless missing values are allowed.
			if (ConvertType.isPrimitiveType(prms[i].getDataType())) {
				if (!checkRequired(obj, prms[i], opr.getName(), "", in_out)) {
					setDefaultValue(obj, prms[i], prms[i].getDefaultValue(), opr
							.getName(), "", session);
				}
			} else if (ConvertType.isSimpleType(ConvertType
					.getClassFromTypeName(prms[i].getDataType()))) {
				if (!checkRequired(obj, prms[i], opr.getName(), "", in_out)) {
					setDefaultValue(obj, prms[i], prms[i].getDefaultValue(), opr
							.getName(), "", session);
				}
			} else {
				// The result is ignored here; the call is made only for its throw on a required
				// complex value that is missing.
				checkRequired(obj, prms[i], opr.getName(), "", in_out);
				Parameter[] mbrs = null;
				if (in_out == INPUTS)
					mbrs = ((Input) prms[i]).getParamMembers();
				else
					mbrs = ((Output) prms[i]).getParamMembers();
				try {
					// Array-typed parameters get no member walk. A failed class lookup is reported
					// with the operation, the parameter name and its data type.
					if (ConvertType
							.getClassFromTypeName(prms[i].getDataType())
							.isArray()) {
						continue;
					}
				} catch (Exception ie) {
					throw new CoreRuntimeException(LStr.make(
							"expClassInstantiation", new Object[] {
									opr.getName(),
									prms[i].getName() + ":" + prms[i].getName(),
									prms[i].getDataType() }), ie);
				}

				// Members are visited only when the complex value already exists, so an absent
				// top-level complex parameter is not created here.
				if (getValue(obj, prms[i]) != null) {
					setDefaultValue(obj, prms[i], setComplexValue(getValue(obj, prms[i]),
							prms[i], mbrs, opr.getName(), prms[i].getName(),
							in_out, session), opr.getName(), prms[i].getName(), session);
				}
			}
		}
	}

	/**
	 * obj may be null. The parent is then created lazily from prnt's data type, either for the
	 * first member with a non-empty default or when a nested call returns something. propName
	 * builds a colon path, so a member "zip" under "addr" of "order" is reported as
	 * "order:addr:zip".
	 */
	private Object setComplexValue(Object obj, Parameter prnt, Parameter[] prms,
			String oprName, String propName, int in_out, CoreSession session) {
		for (int i = 0; i < prms.length; i++) {
			String dataType = null;

			// The name of the resolved class is preferred, so the type checks below see a real
			// class name whenever one can be found.
			Class<?> cls = getParameterClass(prms[i]);

			if (cls != null) {
				dataType = cls.getName();
			} else {
				// Fall back to the declared data type name

				dataType = prms[i].getDataType();
			}

			if (obj == null) {
				if (prms[i].getDefaultValue() != null
						&& !prms[i].getDefaultValue().equals("")) {
					try {
						// assuming the parent is always not an array
						obj = ConvertType.getClassFromTypeName(
								prnt.getDataType()).newInstance();
					} catch (Exception ie) {
						throw new CoreRuntimeException(
								LStr.make("expClassInstantiation", new Object[] {
										oprName,
										propName + ":" + prms[i].getName(),
										dataType }), ie);
					}
				}
			}

			if (ConvertType.isPrimitiveType(dataType)) {
				if (!checkRequired(obj, prms[i], oprName, propName, in_out)) {
					setDefaultValue(obj, prms[i], prms[i].getDefaultValue(), oprName,
							propName, session);
				}
			} else if (ConvertType.isSimpleType(ConvertType
					.getClassFromTypeName(dataType))) {
				if (!checkRequired(obj, prms[i], oprName, propName, in_out)) {
					setDefaultValue(obj, prms[i], prms[i].getDefaultValue(), oprName,
							propName, session);
				}
			} else {
				checkRequired(obj, prms[i], oprName, propName, in_out);
				Parameter[] mbrs = null;
				if (in_out == INPUTS)
					mbrs = ((Input) prms[i]).getParamMembers();
				else
					mbrs = ((Output) prms[i]).getParamMembers();

				// Empty subtrees stay null, because the parent is created only when the child call
				// returned a non-null object.
				Object tmp = setComplexValue(getValue(obj, prms[i]), prms[i], mbrs,
						oprName, propName + ":" + prms[i].getName(), in_out,
						session);
				if (tmp != null && obj == null) {
					try {
						// assuming the parent is always not an array
						obj = ConvertType.getClassFromTypeName(
								prnt.getDataType()).newInstance();
					} catch (Exception ie) {
						throw new CoreRuntimeException(LStr.make(
								"expClassInstantiation", new Object[] {
										oprName, propName + ":" + prms[i].getName(),
										prnt.getDataType() }), ie);
					}
				}
				if (obj != null) {
					setDefaultValue(obj, prms[i], tmp, oprName, propName, session);
				}
			}
		}

		return obj;
	}

	/**
	 * Returns null when neither the type name nor any accessor yields a class.
	 */
	private Class<?> getParameterClass(Parameter param) {
		// Try 1: via its data type name

		Class<?> res = null;

		String dataType = param.getDataType();

		try {
			// Any Throwable from the name lookup is swallowed so that the accessor fallbacks can
			// be tried.
			res = ConvertType.getClassFromTypeName(dataType);
		} catch (Throwable t) {
		}

		// Try 2: via its get or set method

		if (res == null) {
			Method m = param.getGetMethod();
			if (m != null) {
				res = m.getReturnType();
			} else {
				m = param.getSetMethod();
				if (m != null) {
					Class<?>[] ps = m.getParameterTypes();
					if (ps.length > 0) {
						res = ps[0];
					}
				}
			}
		}

		return res;
	}

	/**
	 * Mirrors setComplexValue for simulation. The parent is created when a member has a non-empty
	 * simulation expression, even if it evaluates to null, or when the member has a non-null
	 * simulated value.
	 */
	private Object simulateComplex(Object obj, Output prnt, Output[] outs,
			Map inputs, String oprName, String propName, CoreSession session) {
		for (int i = 0; i < outs.length; i++) {

			Object simObj = getSimulatedValue(outs[i], inputs, session);

			if (obj == null) {
				if ((outs[i].getSimulationExpr() != null
						&& !outs[i].getSimulationExpr().equals(""))
						|| simObj != null) {
					try {
						// assuming the parent is always not an array
						obj = ConvertType.getClassFromTypeName(
								prnt.getDataType()).newInstance();
					} catch (Exception ie) {
						throw new CoreRuntimeException(LStr.make(
								"expClassInstantiation", new Object[] {
										oprName, propName + ":" + outs[i].getName(),
										prnt.getDataType() }), ie);
					}
				}
			}

			if (simObj != null
					&& ConvertType.isPrimitiveType(outs[i].getDataType())) {
				setDefaultValue(obj, outs[i], simObj, oprName, "", session);
			} else if (simObj != null
					&& ConvertType.isSimpleType(ConvertType
							.getClassFromTypeName(outs[i].getDataType()))) {
				setDefaultValue(obj, outs[i], simObj, oprName, "", session);
			} else if (simObj != null) {
				setDefaultValue(obj, outs[i], simObj, oprName, "", session);
			} else {
				Object tmp = simulateComplex(getValue(obj, outs[i]), outs[i], outs[i]
						.getParamMembers(), inputs, oprName, outs[i].getName(),
						session);
				if (tmp != null && obj == null) {
					try {
						// assuming the parent is always not an array
						obj = ConvertType.getClassFromTypeName(
								prnt.getDataType()).newInstance();
					} catch (Exception ie) {
						throw new CoreRuntimeException(LStr.make(
								"expClassInstantiation", new Object[] {
										oprName, propName + ":" + outs[i].getName(),
										prnt.getDataType() }), ie);
					}
				}
				if (obj != null) {
					setDefaultValue(obj, outs[i], tmp, oprName, outs[i].getName(),
							session);
				}
			}
		}

		return obj;
	}

	/**
	 * Returns whether a value is present and throws only for a required value that is missing. The
	 * rules apply in this order: the allow-missing flag, then async outputs, then the required
	 * check.
	 */
	private boolean checkRequired(Object obj, Parameter inpt, String oprName,
			String propName, int in_out) {
		Object tmpObj = getValue(obj, inpt);

		if (s_allowMissingRequiredParameters) {
			if (tmpObj == null) {
				return false;
			}
			return true;
		}

		if (in_out == OUTPUTS) {
			Output o = (Output) inpt;
			// Async outputs are never enforced as required; only their presence is reported.
			if (o.isAsyncOutput()) {
				if (tmpObj == null) {
					return false;
				}
				return true;
			}
		}

		if (inpt.isRequired() == false && tmpObj == null) {
			return false;
		} else if (inpt.isRequired() == false && tmpObj != null) {
			return true;
		} else if (inpt.isRequired() == true && tmpObj == null) {
			// The field is propName + ":" + name, so a top-level parameter "qty" with propName ""
			// is reported as ":qty".
			if (in_out == INPUTS)
				throw new RequiredInputNotSuppliedException(oprName, propName
						+ ":" + inpt.getName(), null);
			else
				throw new RequiredOutputNotSuppliedException(oprName, propName
						+ ":" + inpt.getName(), null);
		} else
			// inpt.isRequired() == true && tmpObj != null
			return true;
	}

	private void setDefaultValue(Object obj, Parameter inpt, Object value,
			String oprName, String propName, CoreSession session) {
		// Blank or whitespace-only strings write nothing, so a default of "  " leaves the target
		// unchanged.
		if (value instanceof String) {
			if (((String) value).trim().equals(""))
				return;
		}
		try {
			if (obj instanceof OperationInputs || obj instanceof OperationResults) {

				// The setter is looked up by the accessor name that Util.toAccessorName derives
				// from the parameter name.
				VoClass srcVoCls = VoClass.findVoClass(obj.getClass());
				srcVoCls.invokeSetter(session, obj,
						Util.toAccessorName(inpt.getName()), value);

			} else if (obj instanceof Map) {
				((Map) obj).put(inpt.getName(), value);
			} else {
				Method m = inpt.getSetMethod();
				// Only plain bean holders need a reflected setter; a missing one fails with the
				// value, holder class and data type in the message.
				if (m == null) {
					throw new CoreRuntimeException(LStr.make("expNoSetter",
							new Object[] { oprName, propName + ":" + inpt.getName(),
									value.toString(), obj.getClass().getName(),
									inpt.getDataType() }));
				}
				VoClass.invokeMethod(null, obj, m, new Object[] { value });
			}
		} catch (CoreRuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new CoreRuntimeException(LStr.make("expDefaultValueFormat",
					new Object[] { oprName, propName + ":" + inpt.getName(),
							value.toString() }), e);
		}
	}

	private Object getValue(Object obj, Parameter inpt) {
		// A null holder gives null, so callers treat an absent parent the same as an absent value.
		if (obj == null)
			return null;

		if (obj instanceof OperationInputs || obj instanceof OperationResults) {

			VoClass srcVoCls = VoClass.findVoClass(obj.getClass());
			return srcVoCls.invokeGetter(obj, Util.toAccessorName(inpt.getName()));

		} else if (obj instanceof Map) {
			return ((Map) obj).get(inpt.getName());
		} else {
			Method m = inpt.getGetMethod();
			if (m == null) {
				throw new CoreRuntimeException(LStr.make("expNoGetter",
						new Object[] { inpt.getName(), obj,
								obj.getClass().getName(), inpt.getDataType() }));
			}
			return VoClass.invokeMethod(null, obj, m, null);
		}
	}

	private Object getSimulatedValue(Output prm, Map context, CoreSession session) {
		String simValueExpr = prm.getSimulationExpr();
		Object ret = null;
		// The simulation expression wins, and the default simulated value is used only when it is
		// null or empty. When both are absent, null is returned without evaluating anything.
		if ((simValueExpr == null) || (simValueExpr.length() == 0))
			simValueExpr = prm.getDefaultSimulatedValue_();

		if ((simValueExpr != null) && (simValueExpr.length() != 0))
			ret = coreExpr.evaluate(session, context, "Input", simValueExpr);

		return ret;
	}

}

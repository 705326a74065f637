package com.mellano.aif.tools.awsi2jaxws.handler.type;

import mellano.awsi.generator.WSDescriptor;
import mellano.epi.util.ClassUtil;

import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.tools.awsi2jaxws.AwsiMigrationException;
import com.mellano.aif.tools.awsi2jaxws.LStr;
import com.mellano.aif.tools.awsi2jaxws.report.Message;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;
import com.mellano.aif.util.apiscanner.Type;
import com.mellano.aif.util.apiscanner.TypeProperty;
import com.mellano.aif.ws.jaxws.adapters.CurrencyXmlAdapter;
import com.mellano.aif.ws.jaxws.adapters.LocaleXmlAdapter;
import com.mellano.aif.ws.jaxws.adapters.StringBufferXmlAdapter;
import com.mellano.aif.ws.jaxws.adapters.TimestampXmlAdapter;

import java.beans.IntrospectionException;
import java.sql.Timestamp;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class JdkTypeHandler extends MigTypeHandler {
	public JdkTypeHandler(WSDescriptor ws_desriptor, Reporter reporter, FileRepository rep, ModelObject source) {
		super(ws_desriptor, reporter, rep, source);
	}

	@Override
	public boolean handle(Type type, List<TypeProperty> typeProperties) throws IntrospectionException {
		// If no property at all => the current default behavior (ignore this type) is fine
		if(type==null || typeProperties==null) return false;
		// Let's resolve nested valid properties/fields
		return handleNestedType(typeProperties);
	}
	
	/**
	 * Always returns false, whether or not any message was reported.
	 */
	private boolean handleNestedType(List<TypeProperty> typeProperties) throws IntrospectionException {
		Class migratedType;
		JdkMigType m;
		String msg;
		// Let's resolve nested valid properties/fields
		for(TypeProperty property:typeProperties) {
			if(property==null || property.getType()==null) continue;
			// Get the corresponding JDK migration type (null if there are no migration to do, fails if property type can't be loaded)
			migratedType = loadType(property.getType());
			m = JdkMigType.valueOf(migratedType);
			// No migration is need for this property
			if(m==null) continue;
			// Guide the developer by reporting the annotation to put on the field
			String annon = "@XmlJavaTypeAdapter(value="+m.getAdapterClass().getName()+".class,type="+m.getConvertedType().getName()+".class)";
			Object params[] = {annon,property.getName(),property.getType()};
			msg = LStr.make("requiredActionPropertyAnnotCreation", params).toString();
			reportMessage(Message.Level.RequiredAction,getActionDesc(),msg);
		}
		return false;
	}

	private Class loadType(String className) throws IntrospectionException {
		try {
			return ClassUtil.safeForName(className);
		} catch(ClassNotFoundException e) {
			reportMessage(Message.Level.Error, getActionDesc(), LStr.make("errClassNotFound", className).toString());
			// It's better to stop the migration than moving forward with bad returned values
			throw new IntrospectionException(LStr.make("errMigFailure").toString());
		}
	}

	public String getActionDesc() {
		return LStr.make("actionTypesAnalyzer").toString(); 
	}
	
	public String getActionDetailDesc(Message.Level level) {
		return null;
	}

	/**
	 * A null class gives null rather than failing.
	 */
	@SuppressWarnings("unchecked")
	public static JdkMigType getJdkMigType(Class cls) throws AwsiMigrationException {
		if(cls==null) return null;
		return JdkMigType.valueOf(cls);
	}

	/**
	 * Each constant pairs a JDK type with the XmlAdapter that converts it.
	 */
	public static enum JdkMigType {
		Locle(Locale.class,LocaleXmlAdapter.class),
		Timestamp(Timestamp.class,TimestampXmlAdapter.class), 
		StringBuffer(StringBuffer.class,StringBufferXmlAdapter.class),
		Currency(Currency.class,CurrencyXmlAdapter.class);

		private Class convertedType;
		private Class<? extends XmlAdapter> adapterClass;
		
		private JdkMigType(Class convertedType,Class<? extends XmlAdapter> adapterClass){
			this.convertedType = convertedType;
			this.adapterClass = adapterClass;
		}

		public Class getAdapterClass() {
			return adapterClass;
		}
		
		public Class getConvertedType() {
			return convertedType;
		}
		
		@SuppressWarnings("unchecked")
		public static JdkMigType valueOf(Class type) {
			// Uses isAssignableFrom, so subclasses match too. The first constant in declaration
			// order wins, and null means no adapter is needed. This overload is separate from the
			// enum's built-in valueOf(String).
			for(JdkMigType knownType:values()) if(knownType.getConvertedType().isAssignableFrom(type)) return knownType;
			return null;
		}
	}
}

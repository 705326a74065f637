/*
 * Adds annotations to packages, data types and fields loaded from a file repository, treating two
 * annotations with the same name on the same target as one. Each add method loads its target and
 * fills an annotation cache from the target's existing annotations on first use. It then either
 * attaches a new annotation and records it in the cache, or appends the new value to the cached
 * annotation of that name. The cache belongs to a single shared instance, so it persists across
 * calls to get. Field holders are found only through the cache, and property annotation problems
 * are reported through the migration handler.
 */
package com.mellano.aif.tools.awsi2jaxws;

import com.mellano.aif.datamodel.AnnotateableModelObject;
import com.mellano.aif.datamodel.Annotation;
import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.Field;
import com.mellano.aif.datamodel.Identifiable;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.tools.awsi2jaxws.handler.BaseMigHandler;
import com.mellano.aif.tools.awsi2jaxws.report.Message;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AnnotationCreator {

	private FileRepository repository =  null;
	private BaseMigHandler handler;
	private AnnotationsCache annotationsCache = new AnnotationsCache();

	private static AnnotationCreator instance;

	/**
	 * Returns one shared instance, created on the first call. Every call replaces the repository
	 * and handler, but the annotation cache is kept, so targets cached under an earlier repository
	 * stay marked as cached.
	 */
	public static AnnotationCreator get(FileRepository fileRep, BaseMigHandler handler) {
		if (instance == null) {
			instance = new AnnotationCreator();	
		}
		instance.setRepository(fileRep);
		instance.setHandler(handler);
		return instance;
	}

	private AnnotationCreator() { }

	void setRepository(FileRepository repository) {
		this.repository = repository;
	}

	void setHandler(BaseMigHandler handler) {
		this.handler = handler;
	}

	protected AnnotationsCache getCache() {
		return annotationsCache;
	}

	/**
	 * Does nothing if the package cannot be loaded. Because matching is by name only, a second
	 * value under an existing name extends that annotation instead of adding another.
	 */
	public void addPackageAnnotation(String pkgName, String annotationClass, String annotValue) throws RepositoryException {
		com.mellano.aif.datamodel.Package pack = repository.loadPackage(pkgName);
		if (pack != null) {
			getCache().cachePackageAnnotations(pack);
			Annotation newAnnotation = new Annotation();
			newAnnotation.setLevel(3);
			newAnnotation.setName(annotationClass);
			newAnnotation.setValue(annotValue);

			if (!getCache().isAnnotationCached(pack, newAnnotation)) {
				pack.add(newAnnotation);
				getCache().cachePackageAnnotation(pack,newAnnotation);
			} else {
				updateCachedAnnotation(null, annotationClass, annotValue, pack);
			}
		}
	}

	public void addTypeAnnotation(String type_name, String annotation_class, String annotValue) throws RepositoryException {
		DataType dataType = repository.loadDataType(type_name);
		if (dataType != null) {
			getCache().cacheDataTypeAnnotations(dataType);
			Annotation newAnnotation = new Annotation();
			newAnnotation.setLevel(3);
			newAnnotation.setName(annotation_class);
			newAnnotation.setValue(annotValue);

			if (!getCache().isAnnotationCached(dataType, newAnnotation)) {
				dataType.add(newAnnotation);
				getCache().cacheTypeAnnotation(dataType,newAnnotation);
			} else {
				updateCachedAnnotation(null, annotation_class, annotValue, dataType);
			}
		}
	}

	/**
	 * Adds the given annotation to the field fieldName of the given type,
	 * or appends the value to an already cached annotation of the same name.
	 */
	public void addPropertyAnnotation(String type_name, String fieldName,  
			String annotation_class, 
			String annotValue, int level, String action)
	throws RepositoryException, AwsiMigrationException 
	{
		// Missing names end the call silently without a report, while an empty annotation class
		// falls through to the required-action report below.
		if (type_name == null || fieldName == null || annotation_class == null) {
			return;
		}
		DataType dataType = repository.loadDataType(type_name);
		if (dataType != null && annotation_class != null && !annotation_class.isEmpty()) {
			if (!getCache().isTypeCached(type_name)) {
				getCache().cacheDataTypeAnnotations(dataType);
			}

			Annotation annotation = new Annotation();
			annotation.setLevel(level);
			annotation.setName(annotation_class);
			annotation.setValue(annotValue);

			// This has no effect once the type's id is marked as cached, but it makes sure the
			// field holder map is filled before the lookup below.
			getCache().cacheDataTypeAnnotations(dataType);
			// The holder is the Field object of the loaded type, looked up by type id and field
			// name. If the type has no such field, nothing is added or reported.
			AnnotateableModelObject holder = getCache().getCachedAnnotationHolder(dataType, fieldName);
			if (holder != null) {
				if (!getCache().isAnnotationCached(dataType, fieldName, annotation)) {
					holder.add(annotation);
					getCache().cachFieldAnnotation(dataType, fieldName, annotation);
				} else {
					updateCachedAnnotation(fieldName, annotation_class, annotValue, dataType);
				}

				// The applied-action message is sent only when a holder was found and the caller
				// passed an action.
				if (action != null){
					handler.reportMessage(Message.Level.AppliedAction, action, 
							LStr.make("appliedActionPropertyAnnotCreation",annotation_class).toString(), dataType);	
				}
			}
		} else {
			reportRequiredMessageForPropertyAnnotation(fieldName, annotation_class, dataType);
		}
	}

	/**
	 * For example, a cached value "a" with new value "b" becomes "a,b". The check is a substring
	 * test, so a new value "a" is skipped whether the cached value is "a" or "ab". A null new
	 * value leaves the cached value unchanged, and a null fieldName selects a type-level or
	 * package-level annotation.
	 */
	private void updateCachedAnnotation(String fieldName, String annotation_class,
			String annotValue, Identifiable dataType) {
		Annotation cachedAnnotation = getCache().getCachedAnnotation(dataType, fieldName, annotation_class);
		if (annotValue != null && !cachedAnnotation.getValue().contains(annotValue))
		{
			String value = cachedAnnotation.getValue();
			value = value.concat(",").concat(annotValue);
			cachedAnnotation.setValue(value);
		}
	}

	/**
	 * Without a handler, the message is dropped.
	 */
	void reportRequiredMessageForPropertyAnnotation(String fieldName,
			String annotation_class, DataType dataType) {
		if (handler != null) {
			handler.reportMessage(Message.Level.RequiredAction, LStr.make("requiredActionPropertyAnnotCreation", annotation_class, dataType, fieldName).toString());
		}
	}

	/**
	 * Adds the given annotation to the field annotableObj of the type
	 * type_model_obj.
	 */
	public void addPropertyAnnotation(ModelObject type_model_obj, 
			AnnotateableModelObject annotableObj, 
			String annotation_class, 
			String annotValue)
	throws RepositoryException, AwsiMigrationException
	{
		// Uses the names of both objects, level 2 and no action, so no applied-action message
		// follows.
		addPropertyAnnotation(type_model_obj.getName(), annotableObj.getName(), annotation_class, annotValue, 2, null);
	}

	/**
	 * Indexes annotations by an int key built from owner id, field name and annotation name, and
	 * indexes fields by owner id and field name. typeMarkerSet holds the ids of owners already
	 * scanned, so each owner is read from the model once, and annotations added later must be
	 * recorded through the cache methods.
	 */
	protected static class AnnotationsCache {
		private Map<Integer,Annotation> cache = new HashMap<Integer,Annotation>();
		private Set<String> typeMarkerSet = new HashSet<String>();
		private Map<Integer,AnnotateableModelObject> annotationHolderMap = new HashMap<Integer,AnnotateableModelObject>();
		
		void cacheDataTypeAnnotations(DataType type) {
			// we cache only if the type is not already cached
			if (type != null && !isTypeCached(type.getId())) {
				// first we go over all the type level annotation
				for (Annotation typeAnnotation : type.getAnnotations()) {
					int key = getCacheKey(type, null, typeAnnotation);
					cache.put(key, typeAnnotation);
				}
				
				// then go over all the fields and extract their annotations
				cacheDataTypeFieldAnnotations(type);
				
				// mark we cached the annotations
				typeMarkerSet.add(type.getId());
			}
		}
		
		void cachePackageAnnotations(com.mellano.aif.datamodel.Package pckg) {
			// we cache only if the package is not already cached
			if (pckg != null && !isTypeCached(pckg.getId())) {
				for (Annotation pckAnnotation : pckg.getAnnotations()) {
					int key = getCacheKey(pckg, null, pckAnnotation);
					cache.put(key, pckAnnotation);
				}
				typeMarkerSet.add(pckg.getId());
			}		
		
		}
		
		protected void cacheDataTypeFieldAnnotations(DataType type) {
			if (type == null) { return; }
			
			Field[] typeFields = type.getFields();
			if (typeFields == null) { return; }
			
			for (Field field : typeFields) {
				// we also want to keep the actual holders that hold the field
				annotationHolderMap.put(getCacheKey(type, field, null), field);
				
				// we now go over the annotation and add them to our cache
				for (Annotation fieldAnnotation : field.getAnnotations()) {
					cacheAnnotation(type, field, fieldAnnotation);
				}
			}
		}
		
		void cacheTypeAnnotation(DataType type, Annotation anon) {
			cacheAnnotation(type, null, anon);
		}
		
		void cachePackageAnnotation(com.mellano.aif.datamodel.Package pack, Annotation anon) {
			cacheAnnotation(pack, null, anon);
		}
		
		void cachFieldAnnotation(DataType type, Field field, Annotation anon) {
			cacheAnnotation(type, field, anon);
		}
		
		void cachFieldAnnotation(DataType type, String fieldName, Annotation anon) {		
			// A new Field that carries only the name gives the same key as the model's field,
			// since the key reads nothing but the field name.
			Field field = new Field();
			field.setName(fieldName);
			cacheAnnotation(type, field, anon);
		}
		
		public boolean isTypeCached(String id) {
			return typeMarkerSet.contains(id);
		}
		
		public boolean isAnnotationCached(DataType type, Field field, Annotation anon) {
			return cache.containsKey(getCacheKey(type,field,anon));
		}
		
		public boolean isAnnotationCached(Identifiable type, Annotation anon) {
			return cache.containsKey(getCacheKey(type,null,anon));
		}
		
		public boolean isAnnotationCached(DataType type, String fieldName, Annotation anon) {
			Field field = new Field();
			field.setName(fieldName);
			return isAnnotationCached(type, field, anon);
		}
		
		public Annotation getCachedAnnotation(DataType type, Field field, String annotationName) {
			Annotation anon = new Annotation();
			anon.setName(annotationName);
			int key = getCacheKey(type,field,anon);
			return cache.get(key);
		}
		
		public Annotation getCachedAnnotation(Identifiable type, String fieldName, String annotationName) {
			Annotation anon = new Annotation();
			anon.setName(annotationName);
			// a null field name stands for a type or package level annotation
			Field field = null;
			if (fieldName != null) {
				field = new Field();
				field.setName(fieldName);
			}
			int key = getCacheKey(type,field,anon);
			return cache.get(key);
		}
		
		public AnnotateableModelObject getCachedAnnotationHolder(DataType type, Field field) {
			int key = getCacheKey(type, field, null);
			return annotationHolderMap.get(key);
		}
		
		public AnnotateableModelObject getCachedAnnotationHolder(DataType type, String fieldName) {
			Field field = new Field();
			field.setName(fieldName);
			return getCachedAnnotationHolder(type, field);
		}
		
		private void cacheAnnotation(Identifiable type, Field field, Annotation anon) {
			cache.put(getCacheKey(type, field, anon), anon);
		}
	
		/**
		 * Joins the three parts with "_", ends the string with "#", and keeps the string's hash
		 * code. For owner id "T1", field "name" and annotation "XmlElement", the string is
		 * "T1_name_XmlElement#". A type-level annotation gives "T1__XmlElement#", and the holder
		 * of field "name" gives "T1_name_#". Annotation values never enter the key.
		 */
		private int getCacheKey(Identifiable type, Field field, Annotation anon) {
			String typeKeyPart = type != null ? type.getId() : "";
			String fieldKeyPart = field != null ? field.getName() : "";
			String anonKeyPart = anon != null ? anon.getName() : "";
			
			StringBuilder buff = new StringBuilder();
			buff.append(typeKeyPart).append("_");
			buff.append(fieldKeyPart).append("_");
			buff.append(anonKeyPart).append("#");
			
			return buff.toString().hashCode();
		}
	}
}

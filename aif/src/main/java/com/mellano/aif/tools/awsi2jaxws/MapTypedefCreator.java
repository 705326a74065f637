package com.mellano.aif.tools.awsi2jaxws;

/**
 * This class is responsible for creating and registration a JAXWS-compatible type definitions for WSDL Maps,
 * since there aren't such (<code>&lt;map&gt;</code> is not a JAXWS-compatible primitive)
 */
class MapTypedefCreator
{
   //Create container typedef MapOfXkey2Yvalue with method getEntry:Entry, setEntry:Entry
   //Create an adapter with marshal:Map->MapOfXkey2Yvalue and unmarshal:MapOfXkey2Yvalue->Map
   //Put the @XmlJavaTypeAdapter(MapOfXkey2Yvalue.class) to track the adapter that should be used for mapping the type
   protected void createMapContainer(String containerTypeName, String keyTypeName, String valueTypeName, String srcPath) {
      throw new UnsupportedOperationException("Not implemented yet");
   }

   protected void createMapXmlAdapter(String containerTypeName, String keyTypeName, String valueTypeName, String srcPath) {
      throw new UnsupportedOperationException("Not implemented yet");
   }

   protected void registerMapXmlAdapter(String xmlAdapterTypeName, String targetTypeName, String targetFieldName) {
      throw new UnsupportedOperationException("Not implemented yet");
   }
}

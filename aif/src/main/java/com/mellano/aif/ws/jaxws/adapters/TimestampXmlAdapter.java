/*
 * Converts java.sql.Timestamp to and from TimestampXmlType, which holds only a millisecond count,
 * so JAXB can bind a timestamp as a single long. Null stays null.
 */
package com.mellano.aif.ws.jaxws.adapters;

import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class TimestampXmlAdapter extends XmlAdapter<TimestampXmlType,Timestamp> {


  /* (non-Javadoc)
   * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
   */
  @Override
  public Timestamp unmarshal(final TimestampXmlType v) throws Exception {
    if (v == null)
      return null;
    return new Timestamp(v.getTime());

  }

  /* (non-Javadoc)
   * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
   */
  @Override
  public TimestampXmlType marshal(final Timestamp v) throws Exception {
    if (v == null)
      return null;
    final TimestampXmlType timestampXmlType = new TimestampXmlType();
    // getTime includes whole milliseconds only, so 12:00:00.123456789 comes back as 12:00:00.123.
    timestampXmlType.setTime(v.getTime());
    return timestampXmlType;
  }


}

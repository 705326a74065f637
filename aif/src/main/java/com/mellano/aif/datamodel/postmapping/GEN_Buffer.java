/*
 * Builds generated text in a StringBuffer while tracking a current indentation prefix. right and
 * left grow or shrink that prefix by one three-space step, and the indent methods write it before
 * the next text, so callers chain calls such as right(str) to open a nested level. Text and
 * indentation are separate state: clear and reset each touch only one of them.
 */
package com.mellano.aif.datamodel.postmapping;

/**
* This class is a StringBuffer with an indent
*/
public class GEN_Buffer
{
   
   private StringBuffer buf = new StringBuffer();

   /**
    * One indentation step of three spaces; left strips exactly this many characters.
    */
   private final String indentWidth = "" + "   " + "";

   /**
    * Current prefix; it starts empty and only changes in whole steps, so its length is always a
    * multiple of three.
    */
   private String indentation = "" + "" + "";

   public GEN_Buffer right()    { indentation = indentation + indentWidth; return this;}

   /**
    * At depth zero this does nothing, so extra left calls never go below zero; from six spaces it
    * leaves three.
    */
   public GEN_Buffer left()     { if(indentation.length() > 0) indentation = indentation.substring(indentWidth.length());
                                    return this;}

   /**
    * Writes only the prefix, with no newline, so it belongs at the start of a line.
    */
   public GEN_Buffer indent()  { return append(indentation); }

   public GEN_Buffer indent(String str)  { return indent().append(str); }

   /**
    * The level rises before writing, so str lands at the deeper indentation; left(str) likewise
    * writes at the shallower one.
    */
   public GEN_Buffer right(String str)  { return right().indent(str); }

   public GEN_Buffer left(String str)  { return left().indent(str); }

   /**
    * Discards the text but keeps the current indentation level.
    */
   public void clear()          { buf = new StringBuffer();}

   /**
    * Returns the indentation to zero depth without touching the text.
    */
   public void reset()        { indentation = "" + "" + "";}

   /**
    * Each append forwards to the StringBuffer and returns this so calls chain; none of them adds
    * indentation.
    */
   public GEN_Buffer append(boolean b)                            { buf.append(b); return this; }

   public GEN_Buffer append(char c)                               { buf.append(c); return this; }

   public GEN_Buffer append(char[] str, int offset, int len)      { buf.append(str,offset,len); return this; }

   public GEN_Buffer append(char[] str)                           { buf.append(str); return this; }

   public GEN_Buffer append(double d)                             { buf.append(d); return this; }

   public GEN_Buffer append(float f)                              { buf.append(f); return this; }

   public GEN_Buffer append(int i)                                { buf.append(i); return this; }

   public GEN_Buffer append(long l)                               { buf.append(l); return this; }

   public GEN_Buffer append(Object obj)                           { buf.append(obj); return this; }

   public GEN_Buffer append(String str)                           { buf.append(str); return this; }

   public GEN_Buffer append(StringBuffer sb)                      { buf.append(sb); return this; }

   public boolean equals(Object obj)                              { return buf.equals(obj); }

   public int hashCode()                                          { return buf.hashCode(); }

   public int indexOf(String str, int fromIndex)                  { return buf.indexOf(str,fromIndex); }

   public int indexOf(String str)                                 { return buf.indexOf(str); }

   public int lastIndexOf(String str, int fromIndex)              { return buf.lastIndexOf(str,fromIndex); }

   public int lastIndexOf(String str)                             { return buf.lastIndexOf(str); }

   public int length()                                            { return buf.length(); }

   public String substring(int start, int end)                    { return buf.substring(start,end); }

   public String substring(int start)                             { return buf.substring(start); }

   public String toString()                                       { return buf.toString(); }



}

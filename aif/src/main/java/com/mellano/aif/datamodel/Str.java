package com.mellano.aif.datamodel;

import java.nio.charset.Charset;

public final class Str
{
    private Str()
    {
    }


    /**
     * Returns the text before the last match, e.g. "a.b.c" with "." gives "a.b"; with no match the
     * whole string is returned.
     */
    public static String prefix( String s, String expr )
    {
        int last = s.lastIndexOf( expr );
        if( last == -1 )
        {
            return s;
        }
        else
        {
            String retval = s.substring( 0, last );

            return retval;
        }
    }

    public static String safe( String s )
    {
        return( ( s == null ) ? "" : s );
    }


    /**
     * Skips one character past the last match, so "a.b.c" with "." gives "c". With no match
     * lastIndexOf gives -1 and the whole string is returned.
     */
    public static String suffix( String s, String expr )
    {
        int last = s.lastIndexOf( expr );

        String retval = s.substring( last + 1 );

        return retval;
    }
    
    /**
     * Counts chars, not bytes; a negative len makes substring throw.
     */
    public static String truncate( String str, int len )
    {
        if ( str.length() > len )
        {
            return str.substring( 0, len );
        }
        
        return str;
    }


    /**
     * Limits the byte length of String
     * This method does not assume that 1 char = 1 byte
     *
     * @param str The given to truncate string
     * @param len The length limit (in bytes !)
     * @return truncated String
     */
    public static String truncateBytes( String str, int len )
    {
        String tempStr;
        char[] strChars = str.toCharArray();
        char[] validCharArray;
        int charScanned = 0;
        int bytesAdded = 0;
        int bytesCount = 0;

        //Scan char-by-char, checking the current char byte length.
        //Stop if the current char would exceed the max length
        for( char charAt : strChars )
        {
            // Stops at the first char that does not fit, so the result is a prefix. For example,
            // "aé" with len 2 gives "a", since 1 + 2 bytes exceeds 2.
            bytesAdded = getCharLen( charAt );
            if( bytesCount + bytesAdded > len )
            {
                break;
            }
            else
            {
                bytesCount = bytesCount + bytesAdded;
                charScanned ++;
            }
        }

        //Create a new string with only valid number of chars
        validCharArray  = new char[charScanned];
        str.getChars( 0, charScanned, validCharArray, 0 );
        tempStr = new String( validCharArray );
        return tempStr;
    }

    /**
     * Get char length in bytes (UTF-8)
     *
     * @param c The given char
     * @return The char length in bytes
     */
    public static int getCharLen( char c )
    {
        String s = "" + c;
        // The buffer limit after encoding is the byte count of this char in UTF-8.
        int l = Charset.forName( "UTF8" ).encode( s ).limit();
        return l;
    }


    public static void main( String[] args )
    {
        String src = "abcd.efgh.ijkl.mnop.qrstuv.wxyz";
        System.out.println( "Src = " + src );
        System.out.println( "prefix( Src, \".\") = " + prefix( src, "." ) );
        System.out.println( "suffix( Src, \".\") = " + suffix( src, "." ) );

        System.out.println( "tuncate( Src, 7) = " + truncate( src, 7 ) );
        System.out.println( "tuncateBytes( Src, 7) = " + truncateBytes( src, 7 ) );
        // The cast keeps only the low 16 bits, so this is char 16960, which takes 3 bytes.
        System.out.println( "getCharLen( (char)1000000) = " + getCharLen( (char) 1000000 ) );
    }
}

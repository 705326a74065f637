/* Stand-in for the maker's library mellano.core.util (not the real product): written from how AIF calls it. */
package mellano.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Helpers for code generators: Java name checks, splitting of class names and
 * serialVersionUID values derived from a class name.
 */
public class CodeGenUtil {

    private static final Set<String> s_primitives = new HashSet<>(Arrays.asList(
        "boolean", "byte", "char", "short", "int", "long", "float", "double"));

    private static final Set<String> s_keywords = new HashSet<>(Arrays.asList(
        "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
        "continue", "default", "do", "double", "else", "enum", "extends", "final", "finally", "float",
        "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native",
        "new", "package", "private", "protected", "public", "return", "short", "static", "strictfp",
        "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try", "void",
        "volatile", "while", "true", "false", "null", "_"));

    /** A stable serialVersionUID for the given (class) name: the first 8 bytes of its SHA-1 digest. */
    public static long generateSerialVerUid(String strName) {
        byte[] bytes = (strName == null ? "" : strName).getBytes(StandardCharsets.UTF_8);
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-1").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        long uid = 0;
        for (int i = 0; i < 8; i++) {
            uid = (uid << 8) | (digest[i] & 0xFF);
        }
        return uid;
    }

    /** The same value as {@link #generateSerialVerUid(String)}, as Java literal text such as {@code -4711L}. */
    public static String generateSerialVerUidString(String strName) {
        return Long.toString(generateSerialVerUid(strName)) + "L";
    }

    /** "a.b.C" gives "C"; a name without a package is returned as it is. */
    public static String getClassName(String strClassName) {
        if (strClassName == null) {
            return null;
        }
        String str = strClassName.trim();
        return str.substring(str.lastIndexOf('.') + 1);
    }

    /** "a.b.C" gives "a.b"; a name without a package gives "". */
    public static String getPackageName(String strClassName) {
        if (strClassName == null) {
            return null;
        }
        String str = strClassName.trim();
        int idx = str.lastIndexOf('.');
        return idx < 0 ? "" : str.substring(0, idx);
    }

    /** True for a legal Java identifier that is not a keyword or literal. */
    public static boolean isJavaIdentifier(String str) {
        if (str == null || str.isEmpty() || s_keywords.contains(str)) {
            return false;
        }
        if (!Character.isJavaIdentifierStart(str.charAt(0))) {
            return false;
        }
        for (int i = 1; i < str.length(); i++) {
            if (!Character.isJavaIdentifierPart(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** True for a dotted sequence of Java identifiers, such as "com.acme.Order". */
    public static boolean isLegalJavaClassName(String str) {
        if (str == null || str.isEmpty() || str.startsWith(".") || str.endsWith(".")) {
            return false;
        }
        for (String part : str.split("\\.", -1)) {
            if (!isJavaIdentifier(part)) {
                return false;
            }
        }
        return true;
    }

    /** True for a legal class name or primitive type followed by one or more "[]". */
    public static boolean isLegalJavaArrayName(String str) {
        if (str == null) {
            return false;
        }
        String base = str.trim();
        int dims = 0;
        while (base.endsWith("]")) {
            base = base.substring(0, base.length() - 1).trim();
            if (!base.endsWith("[")) {
                return false;
            }
            base = base.substring(0, base.length() - 1).trim();
            dims++;
        }
        return dims > 0 && (isJavaPrimitiveType(base) || isLegalJavaClassName(base));
    }

    /** True for the names of the eight Java primitive types. */
    public static boolean isJavaPrimitiveType(String str) {
        return str != null && s_primitives.contains(str.trim());
    }
}

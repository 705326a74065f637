/* Stand-in for the maker's library mellano.core.expr (not the real product): written from how AIF calls it. */
package mellano.core.expr;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.util.ConvertType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A small expression language evaluated against a context map.
 * <p>
 * Literals: numbers ({@code 12}, {@code 1.5}), strings in single or double
 * quotes, {@code true}, {@code false}, {@code null}. Names are dotted paths
 * ({@code Event.eventName}, {@code amount}): the first name is looked up in the
 * context map; when the map has no such key it is a property of the focus
 * object (the map entry named by the focus). Each further name is a map key or
 * a bean property (getX/isX, getValue(name)/get(name), public field); a path
 * through null gives null. Operators, by rising precedence: {@code ||} (or),
 * {@code &&} (and), {@code == != = <>}, {@code < <= > >=}, {@code + -},
 * {@code * / %}, unary {@code ! - +} (not), and parentheses. {@code +} joins
 * strings when either side is a string; comparisons convert the other side to
 * a number, date or boolean when one side is one.
 */
public class CoreExpr {

    private String m_strFocus;
    private String m_strExpr;
    private Node m_root;
    private boolean m_unknown = true;

    public CoreExpr() {
    }

    /**
     * Parses the expression for later {@link #evaluate(CoreSession, Map)} calls.
     *
     * @param session the session (may be null)
     * @param strFocus context-map key of the focus object that relative names refer to
     * @param strExpr the expression
     */
    public void prepare(CoreSession session, String strFocus, String strExpr) {
        m_root = parse(strExpr);
        m_strFocus = strFocus;
        m_strExpr = strExpr;
    }

    /** Evaluates the prepared expression against the context map; see {@link #isUnknown()}. */
    public Object evaluate(CoreSession session, Map context) {
        if (m_root == null) {
            throw new CoreRuntimeException("CoreExpr.evaluate: no expression prepared");
        }
        m_unknown = true;
        Object value = run(m_root, m_strExpr, new Env(session, context, m_strFocus));
        m_unknown = value == null;
        return value;
    }

    /**
     * Whether the last {@link #evaluate(CoreSession, Map)} of the prepared expression gave no value
     * (null, as when a name path goes through a null object); true before the first evaluation.
     */
    public boolean isUnknown() {
        return m_unknown;
    }

    /** Parses and evaluates the expression against the context map; this object's prepared state is untouched. */
    public Object evaluate(CoreSession session, Map context, String strFocus, String strExpr) {
        return run(parse(strExpr), strExpr, new Env(session, context, strFocus));
    }

    private static Object run(Node root, String strExpr, Env env) {
        try {
            return root.eval(env);
        } catch (CoreRuntimeException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new CoreRuntimeException("Cannot evaluate expression '" + strExpr + "': " + e, e);
        }
    }

    private interface Node {
        Object eval(Env env);
    }

    private static final class Env {
        final CoreSession m_session;
        final Map<?, ?> m_context;
        final String m_strFocus;

        Env(CoreSession session, Map<?, ?> context, String strFocus) {
            m_session = session;
            m_context = context;
            m_strFocus = strFocus;
        }
    }

    // ---- parser ----

    private static Node parse(String strExpr) {
        if (strExpr == null || strExpr.trim().isEmpty()) {
            throw new CoreRuntimeException("CoreExpr: empty expression");
        }
        Parser p = new Parser(strExpr);
        Node root = p.parseOr();
        p.skipWs();
        if (p.m_pos < strExpr.length()) {
            throw p.error("unexpected '" + strExpr.charAt(p.m_pos) + "'");
        }
        return root;
    }

    private static final class Parser {
        final String m_src;
        int m_pos;

        Parser(String src) {
            m_src = src;
        }

        CoreRuntimeException error(String msg) {
            return new CoreRuntimeException("CoreExpr: " + msg + " at position " + m_pos + " in '" + m_src + "'");
        }

        void skipWs() {
            while (m_pos < m_src.length() && Character.isWhitespace(m_src.charAt(m_pos))) {
                m_pos++;
            }
        }

        boolean peek(String op) {
            skipWs();
            return m_src.startsWith(op, m_pos);
        }

        boolean match(String op) {
            if (peek(op)) {
                m_pos += op.length();
                return true;
            }
            return false;
        }

        boolean matchWord(String word) {
            skipWs();
            int end = m_pos + word.length();
            if (m_src.regionMatches(true, m_pos, word, 0, word.length())
                && (end >= m_src.length() || !Character.isJavaIdentifierPart(m_src.charAt(end)))) {
                m_pos = end;
                return true;
            }
            return false;
        }

        Node parseOr() {
            Node left = parseAnd();
            while (match("||") || matchWord("or")) {
                Node a = left;
                Node b = parseAnd();
                left = env -> Boolean.valueOf(truth(env, a.eval(env)) || truth(env, b.eval(env)));
            }
            return left;
        }

        Node parseAnd() {
            Node left = parseEquality();
            while (match("&&") || matchWord("and")) {
                Node a = left;
                Node b = parseEquality();
                left = env -> Boolean.valueOf(truth(env, a.eval(env)) && truth(env, b.eval(env)));
            }
            return left;
        }

        Node parseEquality() {
            Node left = parseRelational();
            while (true) {
                boolean negate;
                if (match("==")) {
                    negate = false;
                } else if (match("!=") || match("<>")) {
                    negate = true;
                } else if (match("=")) {
                    negate = false;
                } else {
                    return left;
                }
                Node a = left;
                Node b = parseRelational();
                left = env -> Boolean.valueOf(same(env, a.eval(env), b.eval(env)) != negate);
            }
        }

        Node parseRelational() {
            Node left = parseAdditive();
            while (!peek("<>")) {
                String op = match("<=") ? "<=" : match(">=") ? ">=" : match("<") ? "<" : match(">") ? ">" : null;
                if (op == null) {
                    return left;
                }
                Node a = left;
                Node b = parseAdditive();
                left = env -> {
                    Object x = a.eval(env);
                    Object y = b.eval(env);
                    if (x == null || y == null) {
                        return Boolean.FALSE;
                    }
                    int c = compare(env, x, y);
                    return Boolean.valueOf(op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0);
                };
            }
            return left;
        }

        Node parseAdditive() {
            Node left = parseMultiplicative();
            while (true) {
                char op = match("+") ? '+' : match("-") ? '-' : 0;
                if (op == 0) {
                    return left;
                }
                Node a = left;
                Node b = parseMultiplicative();
                left = env -> arithmetic(op, a.eval(env), b.eval(env));
            }
        }

        Node parseMultiplicative() {
            Node left = parseUnary();
            while (true) {
                char op = match("*") ? '*' : match("/") ? '/' : match("%") ? '%' : 0;
                if (op == 0) {
                    return left;
                }
                Node a = left;
                Node b = parseUnary();
                left = env -> arithmetic(op, a.eval(env), b.eval(env));
            }
        }

        Node parseUnary() {
            if (match("!") || matchWord("not")) {
                Node a = parseUnary();
                return env -> Boolean.valueOf(!truth(env, a.eval(env)));
            }
            if (match("-")) {
                Node a = parseUnary();
                return env -> arithmetic('-', 0L, a.eval(env));
            }
            if (match("+")) {
                Node a = parseUnary();
                return env -> arithmetic('+', 0L, a.eval(env));
            }
            return parsePrimary();
        }

        Node parsePrimary() {
            skipWs();
            if (m_pos >= m_src.length()) {
                throw error("unexpected end");
            }
            char c = m_src.charAt(m_pos);
            if (c == '(') {
                m_pos++;
                Node inner = parseOr();
                if (!match(")")) {
                    throw error("')' expected");
                }
                return inner;
            }
            if (c == '\'' || c == '"') {
                String str = parseString(c);
                return env -> str;
            }
            if (Character.isDigit(c) || (c == '.' && m_pos + 1 < m_src.length() && Character.isDigit(m_src.charAt(m_pos + 1)))) {
                Object num = parseNumber();
                return env -> num;
            }
            if (Character.isJavaIdentifierStart(c)) {
                List<String> path = new ArrayList<>();
                path.add(parseIdent());
                if (path.size() == 1 && !peek(".")) {
                    String word = path.get(0);
                    if (word.equals("true") || word.equals("false")) {
                        Boolean b = Boolean.valueOf(word);
                        return env -> b;
                    }
                    if (word.equals("null")) {
                        return env -> null;
                    }
                }
                while (match(".")) {
                    skipWs();
                    if (m_pos >= m_src.length() || !Character.isJavaIdentifierStart(m_src.charAt(m_pos))) {
                        throw error("name expected after '.'");
                    }
                    path.add(parseIdent());
                }
                return env -> resolve(env, path);
            }
            throw error("unexpected '" + c + "'");
        }

        String parseIdent() {
            int start = m_pos++;
            while (m_pos < m_src.length() && Character.isJavaIdentifierPart(m_src.charAt(m_pos))) {
                m_pos++;
            }
            return m_src.substring(start, m_pos);
        }

        String parseString(char quote) {
            StringBuilder sb = new StringBuilder();
            m_pos++;
            while (m_pos < m_src.length()) {
                char c = m_src.charAt(m_pos++);
                if (c == quote) {
                    if (m_pos < m_src.length() && m_src.charAt(m_pos) == quote) {
                        sb.append(quote); // doubled quote
                        m_pos++;
                        continue;
                    }
                    return sb.toString();
                }
                if (c == '\\' && m_pos < m_src.length()) {
                    char e = m_src.charAt(m_pos++);
                    sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
                } else {
                    sb.append(c);
                }
            }
            throw error("unterminated string");
        }

        Object parseNumber() {
            int start = m_pos;
            while (m_pos < m_src.length() && (Character.isDigit(m_src.charAt(m_pos)) || m_src.charAt(m_pos) == '.')) {
                m_pos++;
            }
            String text = m_src.substring(start, m_pos);
            try {
                BigDecimal bd = new BigDecimal(text);
                return text.indexOf('.') < 0 ? integral(bd) : bd;
            } catch (NumberFormatException e) {
                throw error("bad number '" + text + "'");
            }
        }
    }

    // ---- evaluation helpers ----

    private static Object resolve(Env env, List<String> path) {
        Map<?, ?> ctx = env.m_context;
        String first = path.get(0);
        Object value;
        if (ctx != null && ctx.containsKey(first)) {
            value = ctx.get(first);
        } else if (ctx != null && env.m_strFocus != null && ctx.containsKey(env.m_strFocus)) {
            Object focus = ctx.get(env.m_strFocus);
            value = focus == null ? null : property(focus, first);
        } else {
            throw new CoreRuntimeException("CoreExpr: unknown name '" + first + "'");
        }
        for (int i = 1; i < path.size() && value != null; i++) {
            value = property(value, path.get(i));
        }
        return value;
    }

    private static Object property(Object obj, String name) {
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).get(name);
        }
        Class<?> cls = obj.getClass();
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            for (String getter : new String[] {"get" + cap, "is" + cap, "get" + name}) {
                Method m = findPublic(cls, getter);
                if (m != null && m.getParameterCount() == 0) {
                    return m.invoke(obj);
                }
            }
            for (String keyed : new String[] {"getValue", "get"}) {
                try {
                    Method m = cls.getMethod(keyed, String.class);
                    m.trySetAccessible();
                    return m.invoke(obj, name);
                } catch (NoSuchMethodException e) {
                    // try the next form
                }
            }
            Field f = cls.getField(name);
            return f.get(obj);
        } catch (NoSuchFieldException e) {
            throw new CoreRuntimeException("CoreExpr: " + cls.getName() + " has no property '" + name + "'");
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new CoreRuntimeException("CoreExpr: cannot read property '" + name + "' of " + cls.getName() + ": " + cause, cause);
        }
    }

    private static Method findPublic(Class<?> cls, String name) {
        try {
            Method m = cls.getMethod(name);
            m.trySetAccessible();
            return m;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static boolean truth(Env env, Object value) {
        return value != null && ((Boolean) ConvertType.convert(env.m_session, value, Boolean.class)).booleanValue();
    }

    private static boolean same(Env env, Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        try {
            return compare(env, a, b) == 0;
        } catch (RuntimeException e) {
            return a.equals(b);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Env env, Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            return toBig(a).compareTo(toBig(b));
        }
        if (a instanceof Date || a instanceof Calendar || b instanceof Date || b instanceof Calendar) {
            Date x = (Date) ConvertType.convert(env.m_session, a, Date.class);
            Date y = (Date) ConvertType.convert(env.m_session, b, Date.class);
            return x.compareTo(y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(env, a), truth(env, b));
        }
        if (a instanceof Character || a instanceof Enum) {
            a = a instanceof Enum ? ((Enum<?>) a).name() : a.toString();
        }
        if (b instanceof Character || b instanceof Enum) {
            b = b instanceof Enum ? ((Enum<?>) b).name() : b.toString();
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        throw new CoreRuntimeException("CoreExpr: cannot compare " + a.getClass().getName() + " with " + b.getClass().getName());
    }

    private static BigDecimal toBig(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof String || value instanceof Character) {
            return new BigDecimal(value.toString().trim());
        }
        throw new CoreRuntimeException("CoreExpr: not a number: " + value);
    }

    private static boolean isIntegral(Object value) {
        return value instanceof Long || value instanceof Integer || value instanceof Short
            || value instanceof Byte || value instanceof BigInteger;
    }

    private static Object integral(BigDecimal bd) {
        BigInteger bi = bd.toBigIntegerExact();
        return bi.bitLength() < 64 ? (Object) Long.valueOf(bi.longValue()) : bi;
    }

    private static Object arithmetic(char op, Object a, Object b) {
        if (op == '+' && (a instanceof String || b instanceof String || a instanceof Character || b instanceof Character)) {
            return String.valueOf(a) + String.valueOf(b);
        }
        if (a == null || b == null) {
            throw new CoreRuntimeException("CoreExpr: null operand of '" + op + "'");
        }
        BigDecimal x = toBig(a);
        BigDecimal y = toBig(b);
        BigDecimal r;
        switch (op) {
            case '+': r = x.add(y); break;
            case '-': r = x.subtract(y); break;
            case '*': r = x.multiply(y); break;
            case '/': r = x.divide(y, MathContext.DECIMAL64); break;
            default: r = x.remainder(y); break;
        }
        if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
            return Double.valueOf(r.doubleValue());
        }
        boolean bothIntegral = (isIntegral(a) || isIntegralText(a)) && (isIntegral(b) || isIntegralText(b));
        if (bothIntegral && r.signum() == 0) {
            return Long.valueOf(0);
        }
        if (bothIntegral && r.stripTrailingZeros().scale() <= 0) {
            return integral(r);
        }
        return r;
    }

    private static boolean isIntegralText(Object value) {
        return value instanceof String && ((String) value).trim().matches("[-+]?\\d+");
    }
}

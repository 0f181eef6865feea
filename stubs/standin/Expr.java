// STAND-IN for the SQL Anywhere server (not the real product): the one small expression
// evaluator the stand-in uses for SET, DECLARE defaults, CALL arguments and the debugger's
// expression and probe-query requests.
package standin;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

final class Expr {
    /** A statement or expression error; its message is what the server reports. */
    static final class Fail extends RuntimeException {
        Fail(String message) { super(message); }
    }

    static final String[] GLOBALS = { "@@error", "@@servername", "@@spid", "@@version" };

    private final List<String> toks = new ArrayList<>();
    private int p;
    private final Client client;
    private final Client.Frame frame;

    private Expr(String text, Client client, Client.Frame frame) {
        this.client = client;
        this.frame = frame;
        int i = 0, n = text.length();
        while (i < n) {
            char ch = text.charAt(i);
            if (Character.isWhitespace(ch)) { i++; continue; }
            int start = i;
            if (ch == '\'') {
                StringBuilder sb = new StringBuilder("'");
                for (i++; ; i++) {
                    if (i >= n) throw new Fail("Unterminated string");
                    if (text.charAt(i) == '\'') {
                        if (i + 1 < n && text.charAt(i + 1) == '\'') { sb.append('\''); i++; continue; }
                        i++;
                        break;
                    }
                    sb.append(text.charAt(i));
                }
                toks.add(sb.toString());
                continue;
            }
            if (Character.isDigit(ch)) {
                while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) i++;
            } else if (Character.isLetter(ch) || ch == '_' || ch == '@') {
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || "_@$".indexOf(text.charAt(i)) >= 0)) i++;
            } else if (i + 1 < n && List.of("<=", ">=", "<>", "!=", "||").contains(text.substring(i, i + 2))) {
                i += 2;
            } else {
                i++;
            }
            toks.add(text.substring(start, i));
        }
    }

    /** Evaluates text in frame (null: no frame, only literals and globals). */
    static Object eval(String text, Client client, Client.Frame frame) {
        Expr e = new Expr(text, client, frame);
        if (e.toks.isEmpty()) throw new Fail("Syntax error: empty expression");
        Object v = e.or();
        if (e.p < e.toks.size()) throw new Fail("Syntax error near '" + e.toks.get(e.p) + "'");
        return v;
    }

    private String peek() { return p < toks.size() ? toks.get(p) : ""; }

    private boolean take(String t) {
        if (peek().equalsIgnoreCase(t) && !peek().startsWith("'")) { p++; return true; }
        return false;
    }

    private void expect(String t) {
        if (!take(t)) throw new Fail("Syntax error near '" + (peek().isEmpty() ? "end of expression" : peek()) + "'");
    }

    private Object or() {
        Object v = and();
        // Any NULL operand gives NULL here, whereas SQL's three-valued logic makes TRUE OR NULL
        // true.
        while (take("OR")) { Object w = and(); v = v == null || w == null ? null : truth(v) || truth(w); }
        return v;
    }

    private Object and() {
        Object v = not();
        // Likewise FALSE AND NULL gives NULL here, though in SQL it is false.
        while (take("AND")) { Object w = not(); v = v == null || w == null ? null : truth(v) && truth(w); }
        return v;
    }

    private Object not() {
        if (take("NOT")) { Object v = not(); return v == null ? null : !truth(v); }
        return cmp();
    }

    private Object cmp() {
        Object v = add();
        for (String op : new String[] { "=", "<>", "!=", "<=", ">=", "<", ">" }) {
            if (take(op)) {
                Object w = add();
                if (v == null || w == null) return null;
                int c = compare(v, w);
                switch (op) {
                    case "=": return c == 0;
                    case "<>": case "!=": return c != 0;
                    case "<=": return c <= 0;
                    case ">=": return c >= 0;
                    case "<": return c < 0;
                    default: return c > 0;
                }
            }
        }
        return v;
    }

    private Object add() {
        Object v = mul();
        while (true) {
            if (take("+")) v = arith('+', v, mul());
            else if (take("-")) v = arith('-', v, mul());
            else if (take("||")) { Object w = mul(); v = v == null || w == null ? null : show(v) + show(w); }
            else return v;
        }
    }

    private Object mul() {
        Object v = unary();
        while (true) {
            if (take("*")) v = arith('*', v, unary());
            else if (take("/")) v = arith('/', v, unary());
            else return v;
        }
    }

    private Object unary() {
        if (take("-")) return arith('-', 0L, unary());
        return primary();
    }

    private Object primary() {
        String t = peek();
        if (t.isEmpty()) throw new Fail("Syntax error near 'end of expression'");
        if (take("(")) { Object v = or(); expect(")"); return v; }
        if (t.startsWith("'")) { p++; return t.substring(1); }
        if (Character.isDigit(t.charAt(0))) {
            p++;
            try { return t.contains(".") ? (Object) Double.valueOf(t) : (Object) Long.valueOf(t); }
            catch (NumberFormatException e) { throw new Fail("Syntax error near '" + t + "'"); }
        }
        if (take("NULL")) return null;
        if (take("IF")) {
            Object c = or();
            expect("THEN");
            Object a = or();
            Object b = null;
            if (take("ELSE")) b = or();
            expect("ENDIF");
            return c != null && truth(c) ? a : b;
        }
        if (take("NEW")) {
            StringBuilder cls = new StringBuilder(peek());
            p++;
            while (take(".")) { cls.append('.').append(peek()); p++; }
            expect("(");
            expect(")");
            try { return client.server.vm.newObject(cls.toString()); }
            catch (SQLException e) { throw new Fail(e.getMessage()); }
        }
        if (t.startsWith("@@")) {
            p++;
            return global(t);
        }
        if (!Character.isLetter(t.charAt(0)) && t.charAt(0) != '_') throw new Fail("Syntax error near '" + t + "'");
        p++;
        if (take(".")) {
            String col = peek();
            p++;
            int r = frame == null ? -1 : indexOf(frame.routine.rowNames, t);
            int c = frame == null || frame.columns == null ? -1 : indexOf(List.of(frame.columns), col);
            if (r < 0 || c < 0) throw new Fail("Column '" + t + "." + col + "' not found");
            return frame.rows.get(r)[c];
        }
        int i = frame == null ? -1 : indexOf(frame.names, t);
        if (i < 0) throw new Fail("Column '" + t + "' not found");
        return frame.values.get(i);
    }

    private Object global(String name) {
        switch (name.toLowerCase()) {
            case "@@error": return client.lastError == null ? 0L : -1L;
            case "@@servername": return client.server.serverName;
            case "@@spid": return (long) client.id();
            case "@@version": return client.server.productVersion;
            default: throw new Fail("Variable '" + name + "' not found");
        }
    }

    static int indexOf(List<String> names, String name) {
        for (int i = 0; i < names.size(); i++) if (names.get(i).equalsIgnoreCase(name)) return i;
        return -1;
    }

    // ---- values ----

    static boolean truth(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        throw new Fail("Cannot convert '" + v + "' to a boolean");
    }

    private static Object number(Object v) {
        if (v instanceof Boolean) return (Boolean) v ? 1L : 0L;
        if (v instanceof Long || v instanceof Double) return v;
        if (v instanceof Number) return ((Number) v).longValue();
        try { return Long.valueOf(v.toString().trim()); } catch (NumberFormatException e) { /* try decimal */ }
        try { return Double.valueOf(v.toString().trim()); }
        catch (NumberFormatException e) { throw new Fail("Cannot convert '" + v + "' to a numeric"); }
    }

    private static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) return null;
        if (op == '+' && (a instanceof String || b instanceof String)
                && !(isNumeric(a) && isNumeric(b))) return show(a) + show(b);
        Object x = number(a), y = number(b);
        if (x instanceof Long && y instanceof Long) {
            long l = (Long) x, r = (Long) y;
            switch (op) {
                case '+': return l + r;
                case '-': return l - r;
                case '*': return l * r;
                default:
                    if (r == 0) throw new Fail("Division by zero");
                    if (l % r == 0) return l / r;
                    return (double) l / r;
            }
        }
        double l = ((Number) x).doubleValue(), r = ((Number) y).doubleValue();
        switch (op) {
            case '+': return l + r;
            case '-': return l - r;
            case '*': return l * r;
            default:
                if (r == 0) throw new Fail("Division by zero");
                return l / r;
        }
    }

    private static boolean isNumeric(Object v) {
        try { number(v); return true; } catch (Fail e) { return false; }
    }

    private static int compare(Object a, Object b) {
        if (a instanceof String && b instanceof String) return ((String) a).compareToIgnoreCase((String) b);
        if (isNumeric(a) && isNumeric(b))
            return Double.compare(((Number) number(a)).doubleValue(), ((Number) number(b)).doubleValue());
        return show(a).compareTo(show(b));
    }

    /** The text of a value as the debugger shows it; null for SQL NULL. */
    static String show(Object v) {
        if (v == null) return null;
        if (v instanceof Boolean) return (Boolean) v ? "1" : "0";
        if (v instanceof Double) return BigDecimal.valueOf((Double) v).stripTrailingZeros().toPlainString();
        return String.valueOf(v);
    }

    /** Converts a value to a declared SQL type; Java class types and unknown types keep it. */
    static Object convert(Object v, String type) {
        if (v == null) return null;
        String t = type.toUpperCase();
        if (t.matches("(BIG|SMALL|TINY|UNSIGNED )?INT(EGER)?\\b.*|BIT")) {
            Object n = number(v);
            if (n instanceof Double) return Math.round((Double) n);
            return n;
        }
        if (t.matches("(NUMERIC|DECIMAL|DOUBLE|FLOAT|REAL)\\b.*")) return ((Number) number(v)).doubleValue();
        if (t.matches("(LONG )?(N?VARCHAR|N?CHAR|TEXT|CHARACTER)\\b.*")) return show(v);
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        return v;
    }

    /** Splits a list at the commas outside parentheses and quotes. */
    static List<String> splitTopLevel(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0, start = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\'') quoted = !quoted;
            else if (!quoted && ch == '(') depth++;
            else if (!quoted && ch == ')') depth--;
            else if (!quoted && depth == 0 && ch == ',') { out.add(s.substring(start, i).trim()); start = i + 1; }
        }
        if (!s.trim().isEmpty()) out.add(s.substring(start).trim());
        return out;
    }
}

/*
 * Evaluates a Java expression by recursive descent as it parses, with no syntax tree. eval parses
 * one Comparison, Comparison builds on Postfix, and Postfix builds on Primary; parenthesised
 * groups, array indexes and call arguments recurse back into Comparison. Each name, field, element
 * and call is looked up through the IJavaDebug at the moment it is read, so every eval re-reads
 * the stopped frame. All the helpers share one cursor into the text.
 */
package com.sybase.asa.debugger;

import java.util.Vector;

/**
 * A Java expression over the stopped frame: locals, fields (a.b), static fields (Cls.f),
 * array elements (a[i]) and ranges (a[i..j]), literals, and one comparison
 * (== != &lt; &gt; &lt;= &gt;=).
 */
public class DebugExpression
{
    private IJavaDebug _debugger;
    private String _expr;
    /**
     * The cursor shared by every parsing helper; eval resets it to 0, so one object can be
     * evaluated again.
     */
    private int _pos;

    public DebugExpression(IJavaDebug debugger, String expr)
    {
        _debugger = debugger;
        _expr = expr;
    }

    public DebugValue eval() throws DebugException
    {
        _pos = 0;
        DebugValue v = Comparison();
        Skip();
        // Text left after a whole comparison, as in "a b", is a syntax error rather than being
        // ignored.
        if (_pos < _expr.length())
            throw Syntax();
        return v;
    }

    private DebugValue Comparison() throws DebugException
    {
        DebugValue left = Postfix();
        // Two-character operators must be tried first: otherwise "<=" would match "<", and Primary
        // would then fail on "=".
        String[] ops = { "==", "!=", "<=", ">=", "<", ">" };
        for (String op : ops) {
            if (Accept(op)) {
                // The right side is a Postfix, not a Comparison, so "a < b < c" leaves "< c"
                // unread and eval rejects it.
                int c = Compare(left.GetObject(), Postfix().GetObject(), op);
                boolean r = op.equals("==") ? c == 0 : op.equals("!=") ? c != 0 : op.equals("<") ? c < 0
                    : op.equals(">") ? c > 0 : op.equals("<=") ? c <= 0 : c >= 0;
                return DebugValue.Constant(r);
            }
        }
        return left;
    }

    // compares numbers and chars by value, strings by text; others only for (in)equality
    private int Compare(Object a, Object b, String op) throws DebugException
    {
        // Chars are widened to long so 'a' == 97 holds; Double.compare also makes 1 == 1.0 true.
        if (a instanceof Character) a = (long) (Character) a;
        if (b instanceof Character) b = (long) (Character) b;
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String && b instanceof String)
            return ((String) a).compareTo((String) b);
        if (!op.equals("==") && !op.equals("!="))
            throw new DebugException(Util.Subst1(Util.rs("ErrorCantCompare"), _expr));
        // Booleans and nulls reach here: 0 when equal, 1 otherwise, so true == false gives 1 and
        // "==" yields false.
        return (a == null ? b == null : a.equals(b)) ? 0 : 1;
    }

    private DebugValue Postfix() throws DebugException
    {
        DebugValue v = Primary();
        while (true) {
            // Peek("..") stops the dot of a range such as "a[1..3]" from being read as a field
            // access after the 1.
            if (!Peek("..") && Accept(".")) {
                String name = Name();
                if (Accept("("))
                    v = Call(v, name);
                else
                    v = _debugger.getDotValue(Object(v), name);
            } else if (Accept("[")) {
                // Only a value held at an address whose class classifies as 8 can be indexed.
                if (!v.isAddress() || v.getDebugClass().Classify() != 8)
                    throw new DebugException(Util.Subst1(Util.rs("ErrorNotArray"), _expr));
                int first = Index(Comparison());
                if (Accept("..")) {
                    int last = Index(Comparison());
                    Expect("]");
                    // A range ends the postfix chain, so a following ".x" or "[0]" is left for
                    // eval to reject.
                    return new DebugValue(v.getDebugClass(), v.getAddr(), first, last);
                }
                Expect("]");
                v = _debugger.arrayIndex(v, first);
            } else
                return v;
        }
    }

    private DebugValue Primary() throws DebugException
    {
        Skip();
        if (Accept("(")) {
            DebugValue v = Comparison();
            Expect(")");
            return v;
        }
        if (_pos >= _expr.length())
            throw Syntax();
        char c = _expr.charAt(_pos);
        if (c == '"' || c == '\'') {
            int end = _expr.indexOf(c, _pos + 1);
            if (end == -1)
                throw Syntax();
            String text = _expr.substring(_pos + 1, end);
            _pos = end + 1;
            // There are no escapes: the text runs to the next matching quote. Single quotes yield
            // a Character only for exactly one char; '' or 'ab' yield null.
            return DebugValue.Constant(c == '"' ? (Object) text : (Object) (text.length() == 1 ? text.charAt(0) : null));
        }
        // A leading '-' is taken only as part of a number literal: "-x" fails in Number with a
        // syntax error.
        if (Character.isDigit(c) || c == '-')
            return DebugValue.Constant(Number());
        String name = Name();
        if (name.equals("true") || name.equals("false"))
            return DebugValue.Constant(Boolean.valueOf(name));
        if (name.equals("null"))
            return DebugValue.Constant(null);
        // A local variable wins over a class or package of the same name.
        DebugValue v = _debugger.getLocalVariableValue(name);
        if (v != null)
            return v;
        // a class name, dotted or not, then a static field
        while (true) {
            // For "java.lang.Integer.MAX_VALUE", names are joined while FindClass returns null,
            // until "java.lang.Integer" is found and MAX_VALUE is read as a static field. When "("
            // follows, the cursor goes back before the dot so Postfix reads a static call on a nil
            // address.
            DebugClass cls = _debugger.FindClass(name);
            int save = _pos;
            if (!Accept("."))
                throw new DebugException(Util.Subst1(Util.rs("ErrorUnknownName"), name));
            String next = Name();
            if (cls != null && !Peek("("))
                return _debugger.getStaticFieldValue(cls, next);
            if (cls != null) {
                _pos = save;
                return new DebugValue(cls, DebugAddress.Nil((DebugAPI) _debugger));
            }
            name = name + "." + next;
        }
    }

    private DebugValue Call(DebugValue target, String method) throws DebugException
    {
        Vector<Object> args = new Vector<Object>();
        // DoCall receives the method name first, then one DebugValue per argument.
        args.addElement(method);
        while (!Accept(")")) {
            if (args.size() > 1)
                Expect(",");
            args.addElement(Comparison());
        }
        DebugValue v = _debugger.DoCall(target, args);
        if (v == null)
            throw new DebugException(Util.Subst1(Util.rs("ErrorCantCall"), _expr));
        return v;
    }

    // an object or string, to take a field of
    private DebugValue Object(DebugValue v) throws DebugException
    {
        // Constants and primitives are rejected; only addresses whose class classifies as 9 or 10
        // can be dotted.
        if (!v.isAddress() || (v.getDebugClass().Classify() != 9 && v.getDebugClass().Classify() != 10))
            throw new DebugException(Util.rs("ErrorNotDottable"));
        return v;
    }

    private int Index(DebugValue v) throws DebugException
    {
        Object o = v.GetObject();
        // A char index uses its code, and every integral value arrives as a Long, so only floating
        // values are refused.
        if (o instanceof Character)
            return (Character) o;
        if (!(o instanceof Long))
            throw new DebugException(Util.Subst1(Util.rs("ErrorBadIndex"), _expr));
        return ((Number) o).intValue();
    }

    private Object Number() throws DebugException
    {
        int start = _pos;
        if (_expr.charAt(_pos) == '-')
            _pos++;
        // A '.' belongs to the number unless it starts "..": "1.5" gives a Double, while "1..3"
        // gives 1 and leaves the range.
        while (_pos < _expr.length() && (Character.isDigit(_expr.charAt(_pos))
            || (_expr.charAt(_pos) == '.' && !_expr.startsWith("..", _pos))))
            _pos++;
        String text = _expr.substring(start, _pos);
        try {
            return text.indexOf('.') != -1 ? (Object) Double.valueOf(text) : (Object) Long.valueOf(text);
        } catch (NumberFormatException e) {
            throw Syntax();
        }
    }

    private String Name() throws DebugException
    {
        Skip();
        int start = _pos;
        while (_pos < _expr.length() && Character.isJavaIdentifierPart(_expr.charAt(_pos)))
            _pos++;
        // A digit at the start is refused here, so "3x" after a dot is a syntax error.
        if (start == _pos || !Character.isJavaIdentifierStart(_expr.charAt(start)))
            throw Syntax();
        return _expr.substring(start, _pos);
    }

    private void Skip()
    {
        while (_pos < _expr.length() && Character.isWhitespace(_expr.charAt(_pos)))
            _pos++;
    }

    private boolean Peek(String token)
    {
        Skip();
        return _expr.startsWith(token, _pos);
    }

    private boolean Accept(String token)
    {
        if (!Peek(token))
            return false;
        _pos += token.length();
        return true;
    }

    private void Expect(String token) throws DebugException
    {
        if (!Accept(token))
            throw Syntax();
    }

    /**
     * The exception is returned rather than thrown so callers write "throw Syntax()"; its message
     * quotes the whole expression.
     */
    private DebugException Syntax()
    {
        return new DebugException(Util.Subst1(Util.rs("ErrorExpressionSyntax"), _expr));
    }
}

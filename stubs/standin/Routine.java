// STAND-IN for the SQL Anywhere server (not the real product): a procedure, trigger or event
// of the stand-in's catalog, with what its source text says (parameters, row variables,
// statement lines).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Routine {
    final char kind;            // 'P' procedure, 'T' trigger, 'E' event
    final long id;              // catalog id as the debugger sees it
    final String owner, name, table, source;
    final String[] lines;       // lines[0] is line 1
    final List<String[]> params = new ArrayList<>();   // {name, type}
    final List<String> rowNames = new ArrayList<>();   // trigger REFERENCING names, in order
    final List<Boolean> rowIsNew = new ArrayList<>();
    final List<Integer> statementLines = new ArrayList<>();

    private static final Pattern BEGIN = Pattern.compile("(?i)\\bBEGIN\\b");
    private static final Pattern REF = Pattern.compile("(?i)\\b(OLD|NEW)\\s+AS\\s+(\\w+)");

    Routine(char kind, long id, String owner, String name, String table, String source) {
        this.kind = kind;
        this.id = id;
        this.owner = owner;
        this.name = name;
        this.table = table;
        this.source = source;
        lines = source.split("\r?\n", -1);
        int body = 0;
        while (body < lines.length && !BEGIN.matcher(lines[body]).find()) body++;
        StringBuilder header = new StringBuilder();
        for (int i = 0; i <= body && i < lines.length; i++) header.append(lines[i]).append(' ');
        String h = header.toString();
        if (kind == 'P') parseParams(h);
        if (kind == 'T') {
            Matcher m = REF.matcher(h);
            while (m.find()) {
                rowIsNew.add(m.group(1).equalsIgnoreCase("NEW"));
                rowNames.add(m.group(2));
            }
        }
        for (int i = body + 1; i < lines.length; i++) {
            String t = lines[i].trim().toUpperCase();
            if (t.isEmpty() || t.startsWith("--") || t.equals("BEGIN") || t.matches("END\\s*;?")) continue;
            statementLines.add(i + 1);
        }
    }

    private void parseParams(String header) {
        int open = header.indexOf('(');
        Matcher b = BEGIN.matcher(header);
        int beginAt = b.find() ? b.start() : header.length();
        if (open < 0 || open > beginAt) return;
        int depth = 0, close = open;
        for (int i = open; i < header.length(); i++) {
            char ch = header.charAt(i);
            if (ch == '(') depth++;
            if (ch == ')' && --depth == 0) { close = i; break; }
        }
        for (String p : Expr.splitTopLevel(header.substring(open + 1, close))) {
            String[] w = p.trim().split("\\s+", 2);
            if (w[0].matches("(?i)IN|OUT|INOUT") && w.length > 1) w = w[1].trim().split("\\s+", 2);
            if (w[0].isEmpty()) continue;
            params.add(new String[] { w[0], w.length > 1 ? w[1].trim() : "" });
        }
    }

    boolean isStatementLine(int line) {
        return statementLines.contains(line);
    }

    /** The name shown in lists and used by CALL: the procedure, trigger or event name. */
    boolean named(String n) {
        return n.equalsIgnoreCase(name) || n.equalsIgnoreCase(owner + "." + name);
    }
}

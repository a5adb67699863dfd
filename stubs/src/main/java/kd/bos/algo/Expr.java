// Part of the platform stand-in (kd.bos.algo): turns the platform's expressions into H2 SQL.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Translates the SQL-like expressions of DataSet operations (and of ORM filters) into H2 SQL:
 * {@code ==} and {@code !=} become {@code =} and {@code <>}, comparisons with {@code null}
 * become {@code IS [NOT] NULL}, {@code 0L} becomes a BIGINT, functions H2 lacks become the
 * Java functions registered by {@code kd.bos.db.DB}, and every field name goes through a
 * mapper (quoting it by default, so that names such as {@code desc} or {@code group} work).
 */
public final class Expr {

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "is", "null",
            "in", "like", "case", "when", "then", "else", "end", "true", "false", "as", "between", "distinct"));

    private Expr() {
    }

    /** A token: kind 'i' identifier, 'k' keyword, 'n' number, 's' string, 'o' operator or punctuation. */
    static final class Token {
        final char kind;
        final String text;

        Token(char kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    static List<Token> tokenize(String expr) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        int n = expr.length();
        while (i < n) {
            char c = expr.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                int j = i + 1;
                while (j < n) {
                    if (expr.charAt(j) == '\'') {
                        if (j + 1 < n && expr.charAt(j + 1) == '\'') {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                tokens.add(new Token('s', expr.substring(i, Math.min(j + 1, n))));
                i = j + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(expr.charAt(i + 1)))) {
                int j = i;
                while (j < n && (Character.isDigit(expr.charAt(j)) || expr.charAt(j) == '.')) {
                    j++;
                }
                if (j < n && (expr.charAt(j) == 'L' || expr.charAt(j) == 'l')) {
                    tokens.add(new Token('n', "CAST(" + expr.substring(i, j) + " AS BIGINT)"));
                    j++;
                } else {
                    tokens.add(new Token('n', expr.substring(i, j)));
                }
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$' || c == '"') {
                int j = i;
                if (c == '"') {
                    j = expr.indexOf('"', i + 1);
                    tokens.add(new Token('i', expr.substring(i + 1, j)));
                    i = j + 1;
                    continue;
                }
                while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || "_$.".indexOf(expr.charAt(j)) >= 0)) {
                    j++;
                }
                String word = expr.substring(i, j);
                tokens.add(new Token(KEYWORDS.contains(word.toLowerCase()) ? 'k' : 'i', word));
                i = j;
            } else {
                String two = i + 1 < n ? expr.substring(i, i + 2) : "";
                if (two.equals("==") || two.equals("!=") || two.equals("<>") || two.equals("<=") || two.equals(">=")
                        || two.equals("||")) {
                    tokens.add(new Token('o', two));
                    i += 2;
                } else {
                    tokens.add(new Token('o', String.valueOf(c)));
                    i++;
                }
            }
        }
        return tokens;
    }

    /**
     * Quotes a field name for H2.
     */
    public static String quote(String name) {
        return '"' + name + '"';
    }

    /**
     * Translates an expression, quoting field names.
     */
    public static String sql(String expr) {
        return sql(expr, Expr::quote);
    }

    /**
     * Translates an expression, handing each field name to {@code column}.
     */
    public static String sql(String expr, Function<String, String> column) {
        List<Token> tokens = tokenize(expr);
        List<String> out = new ArrayList<>();
        for (int k = 0; k < tokens.size(); k++) {
            Token t = tokens.get(k);
            boolean call = k + 1 < tokens.size() && "(".equals(tokens.get(k + 1).text);
            switch (t.kind) {
                case 'i':
                    String type = !out.isEmpty() && "AS".equals(out.get(out.size() - 1)) ? castType(t.text) : null;
                    out.add(type != null ? type : call ? function(t.text) : column.apply(t.text));
                    break;
                case 'k':
                    String word = t.text.toUpperCase();
                    String last = out.isEmpty() ? "" : out.get(out.size() - 1);
                    if ("NULL".equals(word) && ("=".equals(last) || "<>".equals(last))) {
                        out.set(out.size() - 1, "=".equals(last) ? "IS NULL" : "IS NOT NULL");
                    } else {
                        out.add(word);
                    }
                    break;
                case 'o':
                    out.add("==".equals(t.text) ? "=" : "!=".equals(t.text) ? "<>" : t.text);
                    break;
                default:
                    out.add(t.text);
            }
        }
        return String.join(" ", out);
    }

    private static String function(String name) {
        switch (name.toLowerCase()) {
            case "datedif":
                return "KD_DATEDIF";
            case "to_date":
                return "KD_TO_DATE";
            case "to_char":
                return "KD_TO_CHAR";
            default:
                return name.toUpperCase();
        }
    }

    /**
     * Splits a comma-separated list at the commas outside parentheses and quotes.
     */
    public static List<String> splitList(String list) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                items.add(list.substring(start, i).trim());
                start = i + 1;
            }
        }
        String tail = list.substring(start).trim();
        if (!tail.isEmpty()) {
            items.add(tail);
        }
        return items;
    }

    /**
     * Splits a projection item {@code expr [as] alias} into its expression and its name. An item
     * without alias is named after its field (without a {@code left.}/{@code right.} prefix), or
     * after its text.
     *
     * @return {expression, name}
     */
    public static String[] item(String item) {
        String text = item.trim();
        List<Token> tokens = tokenize(text);
        int n = tokens.size();
        if (n >= 2 && tokens.get(n - 1).kind == 'i' || n >= 2 && "desc".equalsIgnoreCase(tokens.get(n - 1).text)) {
            Token prev = tokens.get(n - 2);
            boolean operand = prev.kind == 'i' || prev.kind == 'n' || prev.kind == 's' || ")".equals(prev.text)
                    || prev.kind == 'k' && ("end".equalsIgnoreCase(prev.text) || "null".equalsIgnoreCase(prev.text)
                    || "true".equalsIgnoreCase(prev.text) || "false".equalsIgnoreCase(prev.text)
                    || "as".equalsIgnoreCase(prev.text));
            if (operand) {
                String alias = tokens.get(n - 1).text;
                String expr = text.substring(0, text.lastIndexOf(alias)).trim();
                if ("as".equalsIgnoreCase(prev.text) && expr.toLowerCase().endsWith("as")) {
                    expr = expr.substring(0, expr.length() - 2).trim();
                }
                return new String[] {expr, alias};
            }
        }
        String name = text;
        if (n == 1 && tokens.get(0).kind == 'i') {
            name = stripSide(tokens.get(0).text);
        }
        return new String[] {text, name};
    }

    /**
     * A field name without its {@code left.}/{@code right.} join-side prefix.
     */
    public static String stripSide(String name) {
        String lower = name.toLowerCase();
        if (lower.startsWith("left.")) {
            return name.substring(5);
        }
        if (lower.startsWith("right.")) {
            return name.substring(6);
        }
        return name;
    }

    /**
     * The H2 type of a type named in {@code cast(x as type)}, or null for another word.
     */
    private static String castType(String name) {
        switch (name.toLowerCase()) {
            case "string":
                return "VARCHAR";
            case "long":
                return "BIGINT";
            case "int":
            case "integer":
                return "INT";
            case "decimal":
            case "bigdecimal":
                return "DECIMAL(38,10)";
            case "boolean":
                return "BOOLEAN";
            case "date":
                return "TIMESTAMP";
            default:
                return null;
        }
    }
}

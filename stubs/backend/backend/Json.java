// Part of the back-end stand-in (see Backend.java): a minimal JSON reader and writer for the catalog
// files and the replies (objects as LinkedHashMap, arrays as List, strings, Long/Double, Boolean, null).
package backend;

import java.util.*;

final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        p.skip(' ');
        if (p.i < text.length()) throw p.err();
        return v;
    }

    private Object value() {
        if (skip('{')) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (!skip('}')) {
                do {
                    skip(' ');
                    String k = str();
                    if (!skip(':')) throw err();
                    m.put(k, value());
                } while (skip(','));
                if (!skip('}')) throw err();
            }
            return m;
        }
        if (skip('[')) {
            List<Object> l = new ArrayList<>();
            if (!skip(']')) {
                do l.add(value()); while (skip(','));
                if (!skip(']')) throw err();
            }
            return l;
        }
        if (i < s.length() && s.charAt(i) == '"') return str();
        for (String w : new String[]{"true", "false", "null"}) {
            if (s.startsWith(w, i)) {
                i += w.length();
                return w.equals("null") ? null : Boolean.valueOf(w);
            }
        }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(start, i);
        if (n.isEmpty()) throw err();
        return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
    }

    private String str() {
        if (i >= s.length() || s.charAt(i++) != '"') throw err();
        StringBuilder b = new StringBuilder();
        for (char c; i < s.length(); i++) {
            if ((c = s.charAt(i)) == '"') {
                i++;
                return b.toString();
            }
            int k = c == '\\' ? "bfnrtu".indexOf(c = s.charAt(++i)) : -1;
            if (k == 5) {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                b.append(k >= 0 ? "\b\f\n\r\t".charAt(k) : c);
            }
        }
        throw err();
    }

    /** Skips white space, then c if it comes next. */
    private boolean skip(char c) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private IllegalArgumentException err() {
        return new IllegalArgumentException("Bad JSON at " + i);
    }

    static String write(Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) return String.valueOf(v);
        StringJoiner j;
        if (v instanceof Map) {
            j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) j.add(write(String.valueOf(e.getKey())) + ":" + write(e.getValue()));
        } else if (v instanceof Collection) {
            j = new StringJoiner(",", "[", "]");
            for (Object o : (Collection<?>) v) j.add(write(o));
        } else {
            StringBuilder b = new StringBuilder("\"");
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            return b.append('"').toString();
        }
        return j.toString();
    }
}

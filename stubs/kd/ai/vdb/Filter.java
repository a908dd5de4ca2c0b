// Stand-in for the vector database's filter: in, equal and textMatch (kd.ai.vdb). textMatch scores
// a row by the share of the keyword's tokens found in the text (a CJK character is a token, other
// tokens split on white space and punctuation).
package kd.ai.vdb;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.ai.vdb.objects.TokenizeType;

public class Filter {
    private final String field;
    private final Object[] values;
    private final boolean textMatch;

    private Filter(String field, Object[] values, boolean textMatch) {
        this.field = field;
        this.values = values;
        this.textMatch = textMatch;
    }

    public static Filter in(String field, Object[] values) { return new Filter(field, values, false); }
    public static Filter equal(String field, Object value) { return new Filter(field, new Object[]{value}, false); }
    public static Filter textMatch(String field, String keyword, TokenizeType type) { return new Filter(field, new Object[]{keyword}, true); }

    public boolean isTextMatch() { return textMatch; }

    /** 1 or 0 for in and equal; the share of keyword tokens found for textMatch. */
    public float score(Map<String, Object> row) {
        Object v = row.get(field);
        if (!textMatch) {
            return Arrays.stream(values).anyMatch(x -> Objects.equals(String.valueOf(x), String.valueOf(v))) ? 1f : 0f;
        }
        Set<String> keywords = tokens(String.valueOf(values[0]));
        Set<String> text = new HashSet<>(tokens(v == null ? "" : v.toString()));
        long found = keywords.stream().filter(text::contains).count();
        return keywords.isEmpty() ? 0f : (float) found / keywords.size();
    }

    static Set<String> tokens(String s) {
        Set<String> tokens = new LinkedHashSet<>();
        StringBuilder word = new StringBuilder();
        for (char c : (s + " ").toLowerCase().toCharArray()) {
            boolean cjk = Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
            if (cjk || !Character.isLetterOrDigit(c)) {
                if (word.length() > 0) {
                    tokens.add(word.toString());
                    word.setLength(0);
                }
                if (cjk) {
                    tokens.add(String.valueOf(c));
                }
            } else {
                word.append(c);
            }
        }
        return tokens;
    }
}

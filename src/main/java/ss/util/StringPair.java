/*
 * Holds one key string and one value string, both final and set once at construction.
 */
package ss.util;

/**
 * Immutable key-value-string pair for TableStats
 */
public final class StringPair {
    public final String key;
    public final String value;

    public StringPair(String k, String v) {
      key = k;
      value=v;
    }

    @SuppressWarnings("unused")
    private StringPair() {
      value = "";
      key = "";
    }
}

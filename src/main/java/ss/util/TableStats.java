package ss.util;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Utility class for collecting TableStats structures, which is a list of key=value string pairs.
 * Mostly used for collecting performance stats.
 * Use the add() method and inspect() method.
 */
public class TableStats {

    /**
     * Keeps insertion order and allows duplicate keys.
     */
    ArrayList<StringPair> list = new ArrayList<StringPair>();

    public void add(String k, Object v) {
        assert k != null;
        if (v == null) v = "";
        list.add(new StringPair(k, v.toString()));
    }

    public void add(StringPair kvp) {
        list.add(kvp);
    }

    public void add(TableStats s) {
        // Shares the pair objects. StringPair is immutable, so later changes cannot leak between
        // tables.
        list.addAll(s.list);
    }

    public void add(String k, int v) {
        if (k == null) k = "";
        list.add(new StringPair(k, Integer.toString(v)));
    }

    public ArrayList<StringPair> getList() {
        return list;
    }

    public ArrayList<String> getKeys() {
        ArrayList<String> l = new ArrayList<String>();
        for (StringPair p : list) {
            l.add(p.key);
        }
        return l;
    }

    public ArrayList<String> getValues() {
        ArrayList<String> l = new ArrayList<String>();
        for (StringPair p : list) {
            l.add(p.value);
        }
        return l;
    }

    /**
     * Returns a delimited dump of the data: a header row of keys, then one row per entry.
     */
    public static String inspect(ArrayList<TableStats> stats, String tab, String lf) {
        // The header row comes only from the first element, so the other rows are expected to
        // share its key order. Every field is followed by tab, the last one included: keys a,b
        // give "a\tb\t".
        String out = "";
        if (stats == null || stats.size() == 0) {
            return "";
        }
        ArrayList<String> vl = new ArrayList<String>();
        TableStats first = stats.get(0);

        //Output the field names
        for (String s : first.getKeys()) {
            out += s + tab;
        }

        for (TableStats ts : stats) {
            out += lf;
            for (String s : ts.getValues()) {
                out += s;
                out += tab;
            }
        }

        return out;
    }

    /**
     * These patterns drop trailing zeros and round half-even. For example, 2.50 with dig 2 prints
     * "2.5", and 1.25 with dig 1 prints "1.2".
     */
    static DecimalFormat d1 = new DecimalFormat("#.#");
    static DecimalFormat d2 = new DecimalFormat("#.##");
    static DecimalFormat d3 = new DecimalFormat("#.###");
    static DecimalFormat d4 = new DecimalFormat("#.####");

    public void add(String k, double d, int dig) {
        String o;
       
        //the shared DecimalFormat instances are not thread safe
        switch(dig) {
        case 1:
            o =d1.format(d);
            break;
        case 2: 
            o=d2.format(d);
            break;
        case 3:
            o=d3.format(d);
            break; 
        case 4:
            o=d4.format(d);
            break;                       
        default:
            // Any other digit count falls back to Double's own text, for example "3.14159".
            o=""+d;
        }
        
        add(k,o);
        
    }

}

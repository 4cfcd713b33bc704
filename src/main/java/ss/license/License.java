package ss.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;

/**
 * The licence text: one attribute=value per line. The Signature attribute signs
 * the other attributes as format() writes them.
 */
public class License {
    static final String kSignature = "Signature";
    static final String kExpiration = "Expiration";

    private final TreeMap<String, String> features = new TreeMap<String, String>();

    public static License loadLicense(InputStream in) throws IOException {
        License lic = new License();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = r.readLine()) != null) {
            int eq = line.indexOf('=');
            if (eq > 0)
                lic.features.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return lic;
    }

    /** the value of the attribute, or null */
    public String getFeature(String name) {
        return features.get(name);
    }

    public String getExpiration() {
        return getFeature(kExpiration);
    }

    /** the signature as hex text, or null when the licence is unsigned */
    public String getSignature() {
        return getFeature(kSignature);
    }

    /** the signed text: every attribute but the signature, by name, as name=value lines */
    public String format() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> e : features.entrySet()) {
            if (!kSignature.equals(e.getKey()))
                out.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return out.toString();
    }

    public String inspect(String sep) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> e : features.entrySet()) {
            if (!kSignature.equals(e.getKey()))
                out.append(e.getKey()).append(": ").append(e.getValue()).append(sep);
        }
        out.append(kSignature).append(": ").append(getSignature() == null ? "none" : "present").append(sep);
        return out.toString();
    }
}

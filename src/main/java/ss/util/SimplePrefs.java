package ss.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import ss.util.log.DebugLog;

/**
 * Simple .ini-style preference file, which allows saving and loading.
 * During use, this class acts much like a Properties object.  Any value can be set or
 * retrieved through the generic getProperty() methods.  There are also several
 * extended methods for getting/setting boolean and int values.
 *
 * Writing of data is done by loading all of the data into memory, making any changes,
 * then rewriting the file.
 *
 * File also supports prefixing by setting the prefix member.
 */
public class SimplePrefs {

    /**
     * May be null. In that case load() and save() throw IOException, but the in-memory map still
     * works.
     */
    protected File pref_file;
    /**
     * Applied to keys in getProperty and set. Keys read by load() get it too, since load goes
     * through set().
     */
    String prefix = null;

    //WARNING: Iterators are NOT thread safe
    // synchronize on outer properties object
    TreeMap<String, String> properties = new TreeMap<String, String>();
    /**
     * Every set() raises this flag, including the sets made by getters that store defaults. load()
     * clears it.
     */
    boolean needSave = false;
    private String headerComment = null;

    /**
     * Initialize without a preference file.
     */
    public SimplePrefs() {
    }

    /**
     * Initialize for input with a filename.
     * The provided file does not have to exist yet.
     */
    public SimplePrefs(String prefFile) {
        this(new File(prefFile));
    }

    public void setPrefFile(File f) {
        pref_file = f;
    }

    /**
     * Initialize for input with a file.
     * The provided file does not have to exist yet.
     */
    public SimplePrefs(File f) {
        pref_file = f;
    }

    public void deleteFile() {
        if (pref_file != null && pref_file.exists()) {
            pref_file.delete();
        }
    }

    public String getProperty(String key) {
        if (prefix != null) {
            String newKey = prefix + key;
            // Keys are stored upper-cased, so "Width" and "WIDTH" name the same entry. The prefix
            // is upper-cased along with the key.
            return properties.get(newKey.toUpperCase());
        }
        return properties.get(key.toUpperCase());
    }

    public String getProperty(String key, String default_value) {
        String s = getProperty(key);
        if (s != null) {
            return s;
        }

        return default_value;
    }

    public void load() throws IOException {
        if (pref_file == null) {
            throw new IOException("file not specified");
        }
        FileInputStream f = new FileInputStream(pref_file);
        try {
            load(f);
        } finally {
            f.close();
        }
    }

    /**
     * Merges into the current map. File values overwrite existing ones, and keys absent from the
     * file keep their values.
     */
    public void load(InputStream in) throws IOException {
        DataInputStream i = new DataInputStream(in);
        while (i.available() > 0) {
            String line = i.readLine();
            if (line == null) {
                break;
            }

            // Only lines that begin with "#" are comments. Any other line without "=" is dropped.
            if (line.startsWith("#")) {
                continue;
            }

            int eq = line.indexOf("=");
            if (eq != -1) {
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                // Unescapes backslash-n to a newline. set() below escapes it again, so the map
                // always holds the escaped form.
                value = NuUtils.searchAndReplace(value, "\\n", "\n");

                //If the value is quoted, then strip the quotes
                if (value.length() > 2) {
                    if ((value.charAt(0) == '\"' && value.charAt(value.length() - 1) == '\"')
                            || (value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'')) {
                        value = value.substring(1, value.length() - 1);
                    }
                }

                set(key.toUpperCase(), value);
            }
        }
        // The set() calls above marked the map dirty. It is reset because the map now matches the
        // file.
        needSave = false;
    }

    /**
     * Cuts at the first '#' and then drops trailing spaces and tabs: "42  # width" gives "42". A
     * value that starts with '#' becomes empty.
     */
    String trimValue(String prop) {
        if (prop == null || prop.length() == 0) {
            return prop;
        }
        int lastpos = prop.indexOf('#');
        if (lastpos == -1) {
            lastpos = prop.length() - 1;
        } else {
            lastpos--;
        }
        while (lastpos >= 0 && (prop.charAt(lastpos) == ' ' || prop.charAt(lastpos) == '\t')) {
            if (--lastpos == 0) {
                break;
            }
        }
        return prop.substring(0, lastpos + 1);
    }

    public void set(String k, String value) {
        if (value == null) {
            // Null is stored as an empty string, so has() then reports the key as present.
            value = "";
        }
        // Newlines are stored escaped so that each entry stays on one line of the saved file.
        value = NuUtils.searchAndReplace(value, "\n", "\\n");
        String key;

        if (prefix != null) {
            key = prefix + k;
        } else {
            key = k;
        }

        properties.put(key.toUpperCase(), value);
        needSave = true;
    }

    public void set(String prefname, boolean value) {
        set(prefname, value ? "true" : "false");
    }

    public void set(String prefname, long value) {
        set(prefname, "" + value);
    }

    public void set(String prefname, int value) {
        set(prefname, "" + value);
    }

    public String getString(String name) {
        return trimValue(getProperty(name));
    }

    public String getString(String name, String defstr) {
        // A missing key is written back with the default, so the next save() adds it to the file.
        String val = trimValue(getProperty(name));
        if (val == null) {
            set(name, defstr);
            return defstr;
        }
        return val;
    }

    public int getInt(String name) throws NumberFormatException {
        String strint = trimValue(getProperty(name));
        // A missing key gives null, and parseInt(null) throws NumberFormatException, which lets
        // the defaulted overloads fall back. Unlike getString, these do not store the default.
        return Integer.parseInt(strint);
    }

    public long getLong(String name) throws NumberFormatException {
        String strint = trimValue(getProperty(name));
        return Long.parseLong(strint);
    }

    public long getLong(String name, long def) throws NumberFormatException {
        try {
            String strint = trimValue(getProperty(name));
            return Long.parseLong(strint);
        } catch (NumberFormatException e) {
        }
        return def;
    }

    public int getInt(String name, int defval) {
        try {
            return getInt(name);
        } catch (NumberFormatException err) {
            return defval;
        }
    }

    public int getInt(String name, int defval, int min, int max) {
        // Only the default is checked here, and it is only reported. A stored value outside the
        // range is replaced by defval on return.
        if (defval < min || defval > max) {
            DebugLog.report(new Exception(
                    "Warning: Preference " + name + " out of range min:" + min + " max:" + max + " value:" + defval + " in file " + pref_file));
        }

        int val = getInt(name, defval);
        if (val < min || val > max) {
            return defval;
        }

        return val;
    }

    public boolean getBool(String name, boolean defval) {
        String strval = trimValue(getProperty(name));
        // Only "true", "1" or "0" count. "1" and "0" are rewritten as "true" and "false". Anything
        // else, "TRUE" included, returns false and is left as it is.
        if (strval == null) {
            set(name, String.valueOf(defval));
            return defval;
        }
        if (strval.equals("true")) {
            return true;
        }
        if (strval.equals("1")) {
            set(name, String.valueOf(true));
            return true;
        }
        if (strval.equals("0")) {
            set(name, String.valueOf(false));
            return false;
        }

        return false;
    }

    /**
     * Searches list mapping strings in the preference to values in the list.
     * Returns index of list item.
     */
    public int getArrayValue(String name, String[] list, int defval) {
        // getString strips any trailing '#' comment. The match ignores case, and the first
        // matching index wins.
        String setting = getString(name);
        if (setting == null || list == null) {
            return defval;
        }

        for (int x = 0; x < list.length; x++) {
            if (setting.equalsIgnoreCase(list[x])) {
                return x;
            }
        }

        return defval;
    }

    public Iterator<?> getIterator() {
        return properties.entrySet().iterator();
    }

    /**
     * Construct a single string suitable for log output containing all
     * of the key=value pairs.
     * Slow, so use for logging/dumping, but not for bulk processing.
     */
    public String inspect(String sep) {
        String out = "";
        synchronized (properties) {
            for (Iterator<?> e = properties.entrySet().iterator(); e.hasNext();) {
                if (out.length() > 0) {
                    out += sep;
                }
                Map.Entry<?, ?> i = (Map.Entry<?, ?>) e.next();

                String key = (String) i.getKey();
                String value = (String) i.getValue();

                out += key + "=" + value;
            }
            return out;
        }
    }

    /**
     * Returns true if the preference file object has been initialized.
     * Does not check if the backing file exists or not.
     */
    public boolean hasFile() {
        if (this.pref_file != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the preference names a file that physically exists.
     */
    public boolean hasFile(String key) {
        File f = getFile(key);
        if (f != null && f.exists()) {
            return true;
        }

        return false;
    }

    public File getFile(String key) {
        // This stores "" for a missing key, so the key appears in the next save. An empty value
        // returns null.
        String val = getString(key, "");
        if (val.length() > 0) {
            File f = new File(val);
            return f;
        }
        return null;
    }

    public void save() throws IOException {
        if (!hasFile()) {
            throw new IOException("File not specified");
        }

        if (!exists()) {
            pref_file.createNewFile();
        }

        // The whole file is rewritten from the map. Entries come out sorted by key, and comments
        // from the old file are lost.
        FileOutputStream out = new FileOutputStream(this.pref_file);
        save(new DataOutputStream(out));
        out.close();
    }

    public String setPrefix(String prefix) {
        String prev = this.prefix;
        this.prefix = prefix;
        return prev;
    }

    public boolean exists() {
        if (pref_file == null) {
            return false;
        }
        return pref_file.exists();
    }

    /**
     * Sets the comment that will be added to the top of the file when the file is saved.
     * The string will automatically be prefixed with a '#' on the first line.
     * So you should just pass the text.  If you pass a string already prefixed
     * with a # then it will be used as is.
     */
    public void setHeaderComment(String s) {
        synchronized (properties) {
            // A null argument throws here.
            if (s.startsWith("#")) {
                headerComment = s;
            } else {
                headerComment = "# " + s;
            }
        }
    }

    /**
     * Depending on the properties implementation, this code may not be thread safe.
     */
    protected void save(DataOutputStream out) throws IOException {
        synchronized (properties) {

            if (headerComment != null) {
                // Only the first line is given a "#". Later lines of a multi-line comment need
                // their own markers.
                if (headerComment.startsWith("#")) {
                    String line = headerComment + "\r\n";
                    out.write(line.getBytes());
                }
            }

            for (Iterator<?> e = properties.entrySet().iterator(); e.hasNext();) {
                Map.Entry<?, ?> i = (Map.Entry<?, ?>) e.next();

                String key = (String) i.getKey();
                String value = (String) i.getValue();

                String line = key + "=" + value + "\r\n";
                // Lines end in CRLF, and getBytes uses the platform default charset.
                out.write(line.getBytes());
            }
        }
    }

    public boolean has(String string) {
        if (getProperty(string) != null) {
            return true;
        }
        return false;
    }

}

/*
 * A string-keyed property bag over a HashMap, used to carry settings and replies, including the
 * "err" code and "why" message that throwWhy turns into an IOException. The int, boolean and long
 * setters store text, so the typed getters parse text back. writeSelf and readSelf move the map
 * over data streams as a count followed by UTF key/value pairs. Locking on the map covers only
 * serialization, text output and clearing in fromText; plain gets and sets are unsynchronized.
 */
package ss.server.struct;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ss.server.NetworkError;
import ss.util.NuUtils;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;

public class MapStruct
{
   
    /**
     * Writing to and reading from streams and files locks this map; set, put and the getters do
     * not.
     */
    Map map = new HashMap();
    
    public MapStruct ()
    {
        
    }
    
    public MapStruct (Map m)
    {
        // Keeps the caller's map itself, so changes made through either side are seen by both.
        map = m;
    }
    
    public MapStruct (MapStruct m)
    {
        // Shares the other struct's map rather than copying it.
        map = m.map;
    }
    
    public MapStruct (String s)
    {
        map = NuUtils.textToMap(s);
    }
    
    public MapStruct (InputStream is) throws IOException
    {
        // The field initializer has already made an empty map; readSelf clears it and fills it
        // from the stream.
        readSelf(new DataInputStream(is));
    }
    
    public MapStruct(NetworkError err, String why)
    {
        // Builds an error reply: "err" holds the enum ordinal as text and "why" the message, which
        // throwWhy and getErr(String) read back.
        this();
        set("err", err.ordinal());
        set("why", why);
    }

    
    public Map getMap() { return map; }
    public void clear() { map.clear(); }
    
    public String getString(String key)
    {
       // Gives "" for a missing key; a stored value that is not a String makes this cast throw
       // ClassCastException.
       String s = (String) map.get(key);
       if (s == null) s = "";
       return s;
    }
    

    public boolean has(String key)
    {
        Object t = map.get(key);
        if (t == null) return false;
        // A present but empty value counts as absent, such as the "" stored when set(key, null) is
        // called.
        if (t.toString().length() == 0) return false;
        return true;
    }
    
    public int getInt(String key) throws IOException
    {
        Object o = get(key);
        if (o == null) throw new IOException("No value for " + key);
        // set(String, int) stores text, so Integer values come only from put or set(Object); text
        // is parsed below.
        if (o instanceof Integer) return (Integer) o;
        String v = o.toString();
        if (v.length() == 0) throw new IOException("No value for " + key);
        
        try
        {
            return Integer.parseInt(v);
        }
        catch (Throwable t)
        {
            // Parse failures such as "12a" are rethrown as IOException, so callers handle one
            // exception type.
            throw new IOException(t.getMessage()); 
        }
    }
    
    public int getInt(String key, int def)
    {
        // has() screens out missing and empty values, and unparsable text also falls back to def.
        if (!has(key)) return def;
        try
        {
            return getInt(key);
        }
        catch (IOException ioe) { return def; }
    }

    
    public long getLong(String key, long def)
    {
        Object t = map.get(key);
        if (t == null) return def;
        if (t instanceof Long) return (Long) t;
        try
        {
            // Text such as "1700", written by setLong, is parsed here; text like "abc" logs a
            // stack trace and returns def.
            return Long.parseLong(t.toString());
        }
        catch (NumberFormatException nfe)
        {
            nfe.printStackTrace();
        }    
        return def;
    }

    public boolean getBool(String key, boolean def)
    {
        Object t = map.get(key);
        if (t == null) return def;
        if (t instanceof Boolean) return (Boolean) t;
        try
        {
            // parseBoolean does not throw: any text other than a case-insensitive "true" gives
            // false, so def applies only to missing keys.
            return Boolean.parseBoolean(t.toString());
        }
        catch (Throwable th) {}
        return def;
    }
    
    public void set(String key, boolean b)
    {
        // Stored as "true" or "false" text, which survives writeSelf and readSelf and parses back
        // in getBool.
        map.put(key, Boolean.toString(b));
    }
    

    public void set(String key, Object v)
    {
        if (v == null) 
        {
            DebugLog.report("Attempt to set null key:" + key);
            // Null becomes "" so writeSelf never meets a null, and has() then reports the key as
            // absent.
            v = "";
        }
        map.put(key, v);
        
    }

    public void set(String key, int v)
    {
        map.put(key, Integer.toString(v));
    }
    
    public void setLong(String key, long v)
    {
        map.put(key,  Long.toString(v));
    }
    
    public void toTextFile(File f) throws IOException
    {
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(f);
            synchronized (map)
            {
                fos.write(NuUtils.mapToString(map, "\n").getBytes());
            }
        }
        finally
        {
            if (fos != null)
                fos.close();
        }
    }
    
    public void fromText(File f) throws IOException
    {
        @SuppressWarnings("unused")
        String s = new String(FileShop.readFile(f));
        synchronized (map)
        {
            map.clear();
        }
    }

    public void writeSelf(DataOutputStream o) throws IOException
    {
        synchronized(map)
        {
            // Wire format is an int count, then each key and value as modified UTF-8 of toString;
            // readSelf expects exactly this order.
            o.writeInt(map.size());
            Iterator i = map.entrySet().iterator();
            while (i.hasNext())
            {
                Map.Entry e = (Map.Entry) i.next();
                o.writeUTF(e.getKey().toString());
                Object v = e.getValue();
                if (v == null)
                {
                    v = "";
                    System.err.println("Got null value for key=" + e.getKey());
                }
                o.writeUTF(v.toString());
            }
        }
    }
    
    public void readSelf(DataInputStream in) throws IOException
    {
        assert (in != null);
        synchronized(map)
        {
            // Earlier contents are dropped; afterwards every value is a String, so the typed
            // getters rely on parsing.
            map.clear();
            int s = in.readInt();
            for (int x=0; x < s; x++)
            {
                map.put(in.readUTF(), in.readUTF());
            }
        }
    }
    
    public void throwWhy() throws IOException
    {
        // A non-zero err becomes an IOException carrying why, or a message like "Error 5" when why
        // is empty.
        if (getErr() != 0)
        {
            String wh = getWhy();
            if (wh.length() == 0)
                throw new IOException("Error " + getErr());
            else
                throw new IOException(wh);
        }
    }
    
    public int getErr()
    {
        return getInt("err", 0);
    }
    
    public String getWhy()
    {
        return getString("why");
    }

    public String inspect(String sep)
    {
        return NuUtils.mapToString(map, sep);
        
    }
    
    public Object get(String key)
    {
        return map.get(key);
    }

    public void put(String key, Object t)
    {
        map.put(key, t);
    }

    public boolean isEmpty()
    {
        return map.isEmpty();
    }

    public Date getDate(String key)
    {
        Object d = get(key);
        if (d != null)
        {
            // Only Date (Timestamp included) and Long values convert; other types give null unless
            // assertions are enabled.
            if (d instanceof Date) return (Date) d;
            if (d instanceof Timestamp)
            {
                Timestamp ts = (Timestamp) d;
                return new Date(ts.getTime());
            }
            if (d instanceof Long)
                return new Date((Long) d);
            assert(false);
        }
        return null;
    }
    

    public NetworkError getErr(String string)
    {
        // A missing or unparsable value falls back to kUndefined's ordinal before it is mapped
        // back to the enum.
        int v = getInt(string, NetworkError.kUndefined.ordinal());
        return NetworkError.fromOrdinal(v);
    }

}

/*
 * Holds one DAAP content code (tag, full name, numeric type) and can print it as a Java
 * array-initializer line. definition emits the fields as type, tag, full name, the same order the
 * String[] constructor reads back. Equality is defined through compareTo, which compares tag, then
 * full name, then type.
 */
package ss.server;

/** A DAAP content code: tag, full name and type.
 */

public class  ContentCode implements Comparable {

	public String  tag;
	public String fullName ;
	public int    type;

    public ContentCode(String t, String full, int typ){
    	tag = t; fullName = full; type = typ;
    }

    public ContentCode(String[] t){
            // Expects at least three elements: t[0] the numeric type, t[1] the tag, t[2] the full
            // name; a non-numeric t[0] throws NumberFormatException.
            this(t[1], t[2], Integer.parseInt(t[0]));
    }

    public boolean equals(Object t){
    	int v = compareTo(t);
    	if (v == 0){ return true; }
    	return false;
    }

    public int compareTo(Object t){
            if (t == null) return -1;
            int r;
            ContentCode that = (ContentCode) t;
            // The operands are reversed (that before this), so sorting gives descending order; an
            // argument that is not a ContentCode throws ClassCastException.
            r = that.tag.compareTo(this.tag);
            if (r != 0) return r;
            r = that.fullName.compareTo(this.fullName);
            if (r != 0 ) return r;
            r = that.type - this.type;
            return r;
    }

    public String toString(){
            return tag + "(" + fullName + ") "  + type;
    }

    public String definition(){
    	String dtag = "";
        if ("dmap.haschildcontainers".equals(fullName) || "com.apple.itunes.req-fplay".equals(fullName)){
            byte[] b = tag.getBytes();
            for (int x=0 ; x< b.length ; x++){
                int ch = tag.charAt(x);
                int ch2 = b[x];
                System.err.println("Strange! " + ch2 + " " + Integer.toHexString(b[x]) + " " + Integer.toHexString(ch));
            }
        }
        // test ends as the largest of 'z', 'Z' and '9', which is 'z' (122).
        int test = (int) 'z';
        if ( (int) 'Z' > test) test = (int) 'Z';
        if ((int) '9' > test) test = (int) '9';

        for (int x=0 ; x< tag.length() ; x++){
            char c = tag.charAt(x);
            int h = (int) c;
            // Characters from '!' (33) up to 'z' are copied as they are; any other becomes a
            // backslash, a u and four lowercase hex digits, so a space (32) becomes the digits
            // 0020 after the escape.
            if (h > 32 && h <= test)
                dtag += c ;
            else {
            	String s = Integer.toHexString(h).toLowerCase();
            	while( s.length() < 4)
            		s = "0" + s;
            	dtag +=  "\\u" + s ;
            }
        }
            String out = "{ \"" + type +"\", \"" + dtag + "\", \"" + fullName +"\" },";
            return out;
    }

}

/*
 * Holds one named web search: a display name, a URL template, and a zIndex that orders searches
 * and gives each its function key.
 */
package ss.websearch;

public class Search implements Comparable<Search> {

    public int zIndex;
    
    public final String name;
    public final String query;

    @SuppressWarnings("unused")
    private Search() {
        query = "";
        name = "";
    }

    public Search (String line) {
        
        int eq = line.indexOf( '=' );
        if ( eq>0 ) {
            name = line.substring( 0, eq ).trim();
            query = line.substring( eq+1 ).trim();
        } else {
            name = "";
            query = "";
        }
        
    }

    public int zIndex() {
        return zIndex;
    }
    
    public String fkey() {
        return "F"+(zIndex()+1);
    }
    
    public Search( String n, String q ) {
        if ( n==null )
            n = "";
        if ( q==null )
            q = "";
        this.name = n;
        this.query = q;
    }

    public String toString() {
        return name + "=" + query;
    }

    public int compareTo( Search that ) {
        return zIndex - that.zIndex;
    }

}

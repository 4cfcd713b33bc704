/*
 * Provides the shared machinery for admin page servlets. doGet looks up the local HeadlessSource,
 * and both doGet and doPost hand off to the subclass's reply. reply builds a Page with newPage,
 * fills it with the form helpers here, and finishes with writePage. newPage places the
 * contentStart marker and writePage appends contentEnd, so an ajax=1 request receives only the
 * text between them. Help links built by alertText append JavaScript functions to the instance's
 * javaScript buffer, which writePage emits as a script header. Parsing helpers turn submitted form
 * strings back into ints, doubles, booleans and popup positions.
 */
package ss.headless.servlets;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.html.Element;
import org.mortbay.html.Input;
import org.mortbay.html.Page;
import org.mortbay.html.Select;
import org.mortbay.html.Table;
import org.mortbay.html.TextArea;
import org.mortbay.util.Code;

import ss.sources.HeadlessSource;
import ss.sources.Source;
import ss.util.NuUtils;
import ss.util.TableStats;
import ss.util.log.DebugLog;

/**
 * Top levet servlet.  This is not meant to create pages directly.
 *
 */
public abstract class AdminServlet extends HttpServlet {
    public static final String lf = "<BR>";
    /**  Table attributes for useful tables. */
    protected static final String tableAttributes = "";
    /**  Table cell size for pretty tables. */
    protected static final int tableCellSize = 1;

    /** Our parent server */
    protected HeadlessSource source;

    /** The string that starts our "content" section - used a deliminator for ajax */
    public static final String contentStart = "<!--CONTENT START-->";

    /** The string that ends our "content" section - used a deliminator for ajax */
    public static final String contentEnd = "<!--CONTENT End-->";

    /**
     * Script body built up by alertText, one function per help link; writePage wraps whatever is
     * here in a script element in the page head, and an empty buffer means no script element is
     * emitted.
     */
    String  javaScript = "";

    /**
     * Supplies the menu identity whose title feeds page titles and getServletInfo, and therefore
     * prefixes every println line.
     */
    public abstract PageID getID();

    /**
     Log a line prefixed with this servlet's identifier.
     */
    public void println (String s) {
        DebugLog.println (this.getServletInfo() + " " + s);
    }

    /**
     Create a Page titled with this page's menu title.
     */
    public Page newPage() {
        return newPage (false);
    }

    /**
     Create a Page titled with this page's menu title.
     */
    public Page newPage (boolean failButton) {
        PageID menuID = getID();
        return newPage (failButton, menuID.title);
    }

    /**
     * Prefixes the title, sets fixed body colours, adds no-cache meta headers and adds the
     * contentStart marker last, so anything the caller adds afterwards lands inside the section
     * that replyAjax extracts.
     */
    public Page newPage (boolean failButton, String title) {
        PageID menuID = getID();
        Page page = new Page();
        title = "SuperSync Admin - " + title;
        page.title (title);

        page.attribute ("text", "#000000");
        page.attribute ("bgcolor", "#FFFFFF");
        page.attribute ("link", "#606CC0");
        page.attribute ("vlink", "#606CC0");
        page.attribute ("alink", "#606CC0");

        page.addHeader ("<meta equiv='Pragma' content='no-cache'/>");
        page.addHeader ("<meta equiv='Expires' content='-1'/>");

        page.add (contentStart);
        return page;
    }

    /**
     * fixed() is applied as in the other input builders, but unlike newTextInput no help title is
     * attached here.
     */
    public Input newInput (String input_kind, String id, String value, int siz) {
        Input i = new Input (input_kind, id, value);
        i.setSize (siz);
        i.fixed();
        return i;
    }
    /**
     * The first argument becomes both the field name and the help id, and the second becomes the
     * visible label; for example, createSaveRevertTable yields a button named SAVE showing Save
     * Changes.
     */
    public static Input newSubmitButton (String value, String title) {
        Input b = new Input ("submit", value, title);
        addHelp (b, value);
        return b;
    }

    /**
     Create the "save changes" submit button.
     */
    public static String createSaveRevertTable () {
        return newSubmitButton ("SAVE", "Save Changes").toString();
    }

    /**
     Create a Table from a Hashtable.   Asserts String objects.
     */
    public static Table createHashTable (Hashtable<?,?>hash) {
        // Builds one row per key in the Hashtable's own enumeration order, using the key's
        // toString and casting the value to String, so a non-String value throws
        // ClassCastException; a null hash gives an empty table.
        Table t = new Table();
        if (hash == null) {
            return t;
        }
        for (Enumeration<?> e = hash.keys() ; e.hasMoreElements() ;) {
            String key = e.nextElement().toString();
            String value = (String) hash.get (key);
            t.newRow();
            t.addCell (key);
            t.addCell (value);
        }
        return t;
    }

    /**
     Finish off and write a HTML page to the servlet response.
     */
    public void
    writePage (HttpServletRequest request, HttpServletResponse   response, Page page)
       throws ServletException, IOException {

        // A script element is only emitted once some help link has registered a function.
        if (javaScript.length() > 0) {
            String js = "<script type=\"text/javascript\" language=\"Javascript\">\n";
            js += javaScript;
            js += "</script>";
            page.addHeader (js);
        }
        // Closes the section opened by newPage; it must come after every page.add so the ajax
        // slice includes all content.
        page.add (contentEnd);
        response.setContentType ("text/html");

        // Both headers tell browsers and proxies not to cache, so form values and status are
        // reloaded on each visit.
        response.setHeader ("Pragma", "no-cache");
        response.setHeader ("Cache-Control", "no-cache,no-store");

        Writer writer = response.getWriter();
        String ajaxString = request.getParameter ("ajax");
        // Only the exact value 1 selects the ajax reply; a missing parameter gives null and the
        // full page is written.
        if ("1".equals (ajaxString)) {
            replyAjax (writer, page);
        } else {
            page.write (writer);
        }
        writer.flush();
    }
    public void replyAjax (Writer out, Page page)
       throws ServletException, IOException {
        // Cuts from the first contentStart to the first contentEnd with both markers included;
        // with the markers at 100 and 500 it writes from 100 up to 500 plus contentEnd's length.
        // If either marker is missing, the whole page goes to stderr and a fixed text is written
        // instead.
        String p = page.toString();
        int start = p.indexOf (contentStart);
        int end = p.indexOf (contentEnd);
        if (start == -1 || end == -1) {
            System.err.println (p);
            out.write ("This is a test...");
        } else {
            p = p.substring (start, end + contentEnd.length());
            out.write (p);
        }
    }
    /*
     * Reply to the get/post request.
     */
    public abstract void
    reply (HttpServletRequest request, HttpServletResponse   response, String message)
       throws ServletException, IOException ;

    @Override
    public void doGet (HttpServletRequest request, HttpServletResponse response)
       throws ServletException, IOException {
        try {

            // A local source of another type fails this cast with ClassCastException, which the
            // Throwable branch wraps; reply gets a null message from here and an empty string from
            // doPost.
            this.source = (HeadlessSource) Source.getLocal();
            if (this.source == null) {
                throw new ServletException ("Local source null");
            }
            this.reply (request, response, null);
        } catch (IOException ie) {
            // IOException and ServletException are logged and rethrown unchanged; anything else is
            // logged and rewrapped, keeping only its toString text.
            DebugLog.report (ie);
            throw ie;
        } catch (ServletException se) {
            DebugLog.report (se);
            throw se;
        } catch (Throwable e) {
            DebugLog.report (e);
            throw new ServletException (e.toString());
        }
    }

    static String boldCheckbox (String name, String formName, boolean checked) {
        return checkbox ("<B>" + name + "</B>", formName, checked);
    }

    /**
     * Returns the input markup followed by the raw label, so name may carry HTML such as the help
     * link from titleAndText; id serves as both the field name and the help lookup key.
     */
    static String checkbox (String name, String id, boolean checked) {
        Input cb = new Input ("checkbox", id);

        if (checked) {
            cb.check();
        }
        addHelp (cb,id);
        return cb.toString() + " " + name;
    }

    /**
     * maxlength is digits and the display size is two wider, so digits 3 gives maxlength 3 and
     * size 5; preamble and postScript are optional and are joined with single spaces.
     */
    static String numberInput (String preamble, String id, int digits, int value, String postScript) {
        String input = "";
        if (preamble != null) {
            input += preamble + " ";
        }
        input += "<input type=\"text\" name=\"" + id
          + "\" maxlength=\"" + digits
          + "\" size=\"" + (2+digits)
          + "\" value=\"" + value + "\""
          ;
        String helpText = getHelpText (id);
        if (helpText != null && helpText.length() > 0) {
            input += " title=\"" + helpText + "\"";
        }
        input += ">";

        if (postScript != null) {
            input += " " + postScript;
        }
        return input;
    }

    /**
     * Returns a link whose href calls a generated name_alert() function and whose tooltip is the
     * help text, and appends that function to javaScript as a side effect. Empty help text returns
     * an empty string and adds no function. name must form a valid JavaScript identifier prefix.
     */
    String alertText (String name, String linkName, String alertText) {
        if (alertText.length() == 0) {
            return "";
        }
        // The tooltip copy drops backslash-n sequences, and the assertion then expects no
        // backslash to remain in it.
        String helpNoCR = NuUtils.searchAndReplace (alertText, "\\n", "");

        assert helpNoCR.indexOf ('\\') == -1;

        String s = "<a href=\"javascript:"
          + name
          + "_alert();\" title=\""
          + helpNoCR
          + "\">"
          + linkName
          + "</a>"
          ;

        // A double quote would end the JavaScript string literal in the generated alert call, so
        // quotes are reported and swapped for single quotes before the function text is built.
        if (alertText.indexOf ("\"") != -1) {
            DebugLog.report ("No quotes allowed.. check help item " + name);
            alertText = NuUtils.searchAndReplace (alertText, "\"", "'");
        }
        javaScript += "function " + name + "_alert() {\n";
        javaScript += "alert(\"" + alertText + "\"); " + "\n";
        javaScript += "} " + "\n";

        return s;
    }

    /**
     * The leading non-breaking space keeps the link apart from the title it follows.
     */
    String addHelpLink (String name, String alertText) {
        String linkName = "[?]";
        final String s = "&nbsp; " + alertText (name, linkName, alertText);
        return s;
    }


    public static ArrayList<String> notFoundHelp = new ArrayList<String>();
    static String getHelpText (String name) {
        return "";
    }

    String addHelpLink (String name) {
        return addHelpLink (name, getHelpText (name));
    }
    /*
     * Creates a string that contains a text box.
     */
    public static String textBox (String formName, String value, int maxSize) {
        Input t = new Input ("text", formName, value);
        t.setSize (maxSize);
        return t.toString();
    }
    /*
     * Creates a string that contains a text area.
     */
    public static String textArea (String formName, String value, int cols, int lines) {
        TextArea t = new TextArea (formName, value);
        t.setSize (cols, lines);
        return t.toString();
    }

   /**
    * Any parse failure, including null or blank v, returns def; "12" gives 12 and "abc" gives def.
    */
   public static int getInt (String v, int def) {
      try {
         int i = Integer.parseInt (v);
         return i;
      } catch (Exception e) {
      Code.ignore (e);
         return def;
      }
   }
   /**
    * Unlike the two-argument form, NumberFormatException propagates to the caller.
    */
   static int getInt (String v) throws Exception {
      int i = Integer.parseInt (v);
      return i;
   }
   static double getDouble (String v) throws Exception {
      double d = Double.parseDouble (v);
      return d;
   }
   /**
    * Scales a decimal entry to hundredths and rounds it, so "1.5" gives 150; newDegrees performs
    * the reverse for display.
    */
   static int getDegrees (String v) throws Exception {
      double d = Double.parseDouble (v);
      d *= 100.0;
      return (int) Math.round (d);
   }

   /**
    * Case-sensitive: on, true and 1 mean true, while false, 0, off and the empty string mean
    * false. Null returns false whatever def is. Any other text, such as "yes", is logged as a
    * warning and def is returned.
    */
   static boolean getBoolean (String v, boolean def) {
      try {
         if (v == null) {
            return false;
         }
         if ("on".equals (v)) {
            return true;
         }
         if ("true".equals (v)) {
            return true;
         }

         if ("false".equals (v)) {
            return false;
         }

         if ("1".equals (v)) {
            return true;
         }
               
         if ("".equals (v)) {
            return false;
         }
         if ("0".equals (v)) {
            return false;
         }
         if ("off".equals (v)) {
            return false;
         }
         DebugLog.report ("warning, boolean check on '" + v + "'" + " len=" + v.length());
      } catch (Exception e) {
      }
      return def;
   }


	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException	{
	  try {
		// Posts reach the same reply as gets but with an empty message; every exception is logged
		// through Code.debug and rewrapped as ServletException.
		this.reply (request, response, "");
	  } catch (Exception e) {
		Code.debug (e);
		throw new ServletException (e.toString());
	  } 
	}
	@Override
	public String getServletInfo() {
		// This title is the prefix that println puts on every log line.
		return this.getID().title;
	}
	



   /**
    * Add the htmlized help to the element.
    */
   public static void addHelp (Element i, String id) {
      // Adds a title tooltip only when the lookup returns non-empty text; help must not be null
      // because length() is called on it.
      String help = AdminServlet.getHelpText (id);
      if (help.length() > 0) {
         i.attribute ("title", help);
      }
   }


   /**
    * Creates a popup menu.
    */
   public Select
   newPopup (String formName, String[] items, int[] vals, int oneSelected) {
      // Marks each item whose parallel value equals oneSelected, so vals needs at least as many
      // entries as items.
      Select s = new Select (formName, false);
      for (int x = 0; x < items.length; x ++) {
         s.add (items[x], vals[x] == oneSelected);
      }
      addHelp (s, formName);
      return s;
   }
   /**
    * Creates a popup menu.
    */
   public Select
   newPopup (String formName, String[] items, int oneSelected) {
      // Selection is 1-based: oneSelected 2 marks items[1] and 0 marks nothing, which matches what
      // getPopup(paramValue, items) returns.
      Select s = new Select (formName, false);
      for (int x = 0; x < items.length; x ++) {
         s.add (items[x], x+1 == oneSelected);
      }
      addHelp (s, formName);

      return s;
   }
   /**
    * Creates a popup menu.
    */
   public Select
   newPopup (String formName, int min, int max, int selected) {
      // Lists every integer from min to max inclusive as decimal text; min 1, max 3, selected 2
      // gives options 1, 2 and 3 with 2 marked.
      Select s = new Select (formName, false);
      for (int x = min; x <= max; x ++) {
         s.add ("" + x, x == selected);
      }
      addHelp (s, formName);
      return s;
   }

   /**
    * Creates a popup menu.
    */
   public Select
   newPopup (String formName, String[] items, String selected) {
      // Matches selected case-insensitively; a null items array is reported and gives an empty
      // menu that still carries its help.
      Select s = new Select (formName, false);
      if (items != null) {
         for (int x = 0; x < items.length; x ++) {
            s.add (items[x], items[x].equalsIgnoreCase (selected));
         }
      } else {
         DebugLog.report ("newPop bad form items (null) named " + formName);
      }
      addHelp (s, formName);

      return s;
   }

   public int
   getPopup (String paramValue, String[] items) {
      // Returns the 1-based position of the first case-insensitive match, or 0 when nothing
      // matches, including a null paramValue; "b" in {A, B} gives 2.
      for (int x = 0; x < items.length; x ++) {
         if (items[x].equalsIgnoreCase (paramValue)) {
            return x+1;
         }
      }
      return 0;
   }

   public int
   getPopup (String paramValue, String[] items, int[] values, int def) {
      // Returns the matched item's parallel value instead of its position, and def when nothing
      // matches.
      for (int x = 0; x < items.length; x ++) {
         if (items[x].equalsIgnoreCase (paramValue)) {
            return values[x];
         }
      }
      return def;
   }

 

   /**
    * Old style radio buttons..
    */
   String 
   generateRadioSelect (String formName, String[] name, int[] value, int max, int selected) {
      String out = "";
      // Loops from 0 through max inclusive, so name and value each need at least max+1 entries;
      // max 2 emits three buttons.
      for (int x = 0; x <= max; x ++) {
         out += "<input name=\"" + formName + "\" type=radio value=\"" + value[x] + "\"";
         if (selected == value[x]) {
            out += " CHECKED";
         }
         out += ">" + name[x] + "&nbsp&nbsp\r";
      }
      return out;
   }

   /**
    * Old style radio buttons..
    */
   String 
   generateRadioSelect (String formName, String[] name, int selected) {
      String out = "";
      // Submits the 0-based index as the value, unlike the 1-based popups, and checks the button
      // whose index equals selected.
      for (int x = 0; x < name.length; x ++) {
         out += "<input name=\"" + formName + "\" type=radio value=\"" + x + "\"";
         if (selected == x) {
            out += " CHECKED";
         }
         out += ">" + name[x] + "&nbsp&nbsp\r";
      }
      return out;
   }

   /**
    * Title followed by its help link.
    */
   String titleAndText (String title, String id) {
      return new String (title + addHelpLink (id));
   }

   /**
    * Builds a field 48 wide with a help title; when a table is given it also adds a row of title,
    * help link and field, and in every case it returns the field markup.
    */
   String addInput (Table table, String input_kind, String title, String id, String value) {
      Input i = new Input (input_kind, id, value);
      i.setSize (48);
      i.fixed();
      addHelp (i, id);
      if (table != null) {
         addToTable (table, titleAndText (title, id), i);
      }
      return i.toString();
   }

   String addTextInputWithSize (Table table, String title, String id, String value, int length) {
      Input i = new Input ("text", id, value);
      i.setSize (length);
      i.fixed();
      addHelp (i, id);
      if (table != null) {
         addToTable (table, titleAndText (title, id), i);
      }
      return i.toString();
   }

   String addTextInput (Table table, String title, String id, String value) {
      return addInput (table, "text", title, id, value);
   }

   Input newTextInput (String id, String value, int len) {
      Input i = new Input ("text", id, value);
      i.setSize (len);
      i.fixed();
      addHelp (i, id);
      return i;
   }
   /**
    * The markup addInput returns is dropped here, so this call only has an effect when table is
    * non-null.
    */
   void addPasswordInput (Table table, String title, String id, String value) {
      addInput (table, "password", title, id, value);
   }


   /**
    * With zeroPad set, the value is left-padded with zeros to maxSize, so value 7 with maxSize 3
    * becomes 007; a value that is already maxSize long or longer stays as it is.
    */
   void addValueInput (Table table, String title, String id, int value, int maxSize, boolean zeroPad) {
      String valueString = value + "";
      if (maxSize == 0) {
    	DebugLog.report ("bad max size");
      }
      
      if (zeroPad) {
         for (int x = 0; x < maxSize; x ++) {
            if (valueString.length() < maxSize) {
               valueString = "0" + valueString;
            }
         }
      }
      Input v = new Input ("text", id, valueString);
      addHelp (v,id);

      v.setSize (maxSize);
      v.fixed();   
      // A parenthesised suffix in the title moves after the field; "Delay (ms)" becomes the label
      // "Delay " with its help link, and the second cell holds the field followed by "(ms)".
      int paren = title.indexOf ("(");
      if (paren != -1) {
         if (title.indexOf ("javascr") != -1) {
        	DebugLog.report (title);
         }
         String tt = title.substring (0, paren);
         String par = title.substring (paren);
         String nt = titleAndText (tt, id);
         addToTable (table, nt, v.toString() + " " + par);
      } else {
         addToTable (table, titleAndText (title, id), v);
      }
   }
   /**
    * Uses the same zero padding as addValueInput but returns the field for the caller to place.
    */
   Input newValueInput (String id, int value, int maxSize, boolean zeroPad) {
      String valueString = value + "";
      if (zeroPad) {
         for (int x = 0; x < maxSize; x ++) {
            if (valueString.length() < maxSize) {
               valueString = "0" + valueString;
            }
         }
      }
      Input v = new Input ("text", id, valueString);
      v.setSize (maxSize);
      v.fixed();
      addHelp (v, id);
      return v;

   }


Input
newDoubleInput (String id, double value, int maxSize, int sigDigits) {
   // Uses the double's default Java string form, so 2.5 shows as 2.5 and 1.0E7 appears in exponent
   // form.
   String valueString = value + "";
   if (sigDigits > 0) {
      int ch = valueString.indexOf (".");
      
      if (ch != -1) {
         int numDigits = valueString.length() - (ch+1);
      }
   }
   Input v = new Input ("text", id, valueString);
   v.setSize (maxSize);
   v.fixed();
   addHelp (v, id);
   return v;
}

   public Input
   newDegrees (String id, int value) {
      // Converts hundredths to decimal text cut to five characters to match the five-wide field;
      // 150 shows as 1.5 and 123456 as 1234.
      String valueString = ((double) value / 100.0) + "";
      if (valueString.length() > 5) {
         valueString = valueString.substring (0, 5);
      }
      Input v = new Input ("text", id, valueString);
      v.setSize (5);
      v.fixed();
      addHelp (v, id);
      return v;
   }

   void addCheckboxInput (Table table, String title, String id, boolean value) {
      table.newRow();
      // Produces a single row spanning both columns, with the checkbox first and then the title
      // and its help link.
      table.addCell (checkbox (titleAndText (title, id).toString(), id, value), "colspan=2");
   }


   void 
   addToTable (Table table, Object col1, Object col2) {
      table.newRow();
      // A null second column makes the first cell span both columns.
      if (col2 != null) {
         table.addCell (col1);
         table.addCell (col2);
      } else {
         table.addCell (col1, "colspan=2");
      }
   }
   
public Table toTable(ArrayList<TableStats> stats){
		// Returns null rather than an empty table for null or empty input. The header row comes
		// from the first entry's keys in bold, then each entry adds one row from getValues, so
		// every entry's values should follow the same order and count as those keys.
		if(stats == null || stats.size() == 0)
			return null;
		
		ArrayList<String>keyValues = new ArrayList<String>();
		
		
		TableStats first = stats.get(0);
		
		// add header
		Table table = new Table(tableCellSize, tableAttributes);
		for(String s : first.getKeys()){
			table.addCell("<B>" + s + "</B>");
		}
		// add individual items
		for(TableStats tableStats : stats){
			table.newRow();
			for(String s: tableStats.getValues()){
				table.addCell(s);	
			}
		}
		return table;
	}

}

/*
 * Keeps application settings in an XML DOM document that is read from a file and written back to
 * it. The constructor parses the given file if it exists, or else builds an empty document with a
 * root element named SuperSync. Each setting is a direct child element of the root, or of a given
 * parent element, named by its key, with its text in a "value" attribute. Save methods go through
 * newElement, which reuses an existing child, so saving a key again overwrites it. Getters find
 * the first matching child and fall back to a caller default, while colors, rectangles, window
 * settings and integer lists are spread over several attributes or packed into strings.
 */
package ss.util.shop;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ss.dao.WindowSettings;
import ss.gui.controls.GUI;
import ss.platform.Platform;
import ss.util.i18n.Dictionary;

public class xml {
	/**
	 * The current document; create() replaces it, and save() writes it out.
	 */
	Document doc;
	final DocumentBuilderFactory factory;
	final DocumentBuilder builder;
	/**
	 * Document element that every overload without an Element argument reads and writes.
	 */
	private Element root;
	/**
	 * Target of save(); when null, save() throws instead of writing.
	 */
	File file;
	
	/**
	 * Writes to standard error.
	 */
	void println(Object n){
		System.err.println(n);
	}
	
	/**
	 * Returns the first Element that matches name, or null if no match is found
	 */
	public Element getChild(String name){
		return getChild(name, root);
	}
	
	/**
	 * Returns the first child Element of r that matches name, or null if no match is found
	 */
	Element getChild(String name, Element r){
		// Only checked when assertions are enabled.
		assert name != null && name.length() > 0;
		if(r != null){
			NodeList l = r.getChildNodes();
			// Only direct children are scanned, not deeper descendants, and text or comment nodes
			// are skipped. The first match in document order wins, so any later element with the
			// same name is never seen.
			for(int x=0;x<l.getLength();x++){
				Node n = l.item(x);
				if(n instanceof Element){
					Element e = (Element) n;
					if(name.equals(e.getNodeName()))
						return e;
				}
			}
			return null;
		}else{
			
			return null;
		}
	}
	
	public xml() throws
        SAXException,
        IOException,
        ParserConfigurationException {
		// Passing null makes the constructor call create(), and because file stays null, save() on
		// this instance throws.
		this(null);
    }
	
	public xml(File f) throws
        SAXException,
        IOException,
        ParserConfigurationException {
		file = f;
		
		factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities when parsing settings files
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		// Kept so that create() can build a new document from the same factory settings.
		builder = factory.newDocumentBuilder();
		
		
		// A missing file yields a fresh empty document rather than an error, but an existing file
		// that is not well-formed XML makes the constructor throw SAXException.
		if(f != null && f.exists()){
			doc = builder.parse(f);
			
			root = doc.getDocumentElement();
		}else{
			create();
		}
    }
	
	public void create(){
		// Discards the previous document and root, including any unsaved changes.
		doc = builder.newDocument();
		root = doc.createElement("SuperSync");
        doc.appendChild(root);
	}
	
	/**
	 * Get-or-create: calling it twice with the same name returns the same element, which is why
	 * repeated saves overwrite rather than duplicate.
	 */
	public Element newElement(String name){
		Element out = getChild(name);
		if(out == null){
			out = doc.createElement(name);
			root.appendChild(out);
		}
		return out;
	}
	
	public Element newElement(String name, Element r){
		// If r is null, getChild returns null and the appendChild call below throws
		// NullPointerException.
		Element out = getChild(name, r);
		if(out == null){
			out = doc.createElement(name);
			r.appendChild(out);
		}
		return out;
	}
	
	private void modifyTest(){
		set("libraryName", "NewName!");
	}
	 
	/**
	 * For example, set("libraryName", "A") followed by get("libraryName") returns "A".
	 */
	public void set(String name, String value, Element r){
		Element e = getChild(name, r);
		if(e == null){
			e = doc.createElement(name);
			r.appendChild(e);
		}
		e.setAttribute("value",value);
	}
	
	public void set(String name, String value){
		set(name,value,root);
	}
	
	public String get(String name, Element r){
		// Returns "" both when the element is missing and when it has no value attribute, so a
		// caller cannot tell these cases apart.
		Element e = getChild(name,r);
		if(e != null){
			Object o = e.getAttribute("value");
			if(o != null)
				return o.toString();
		}
		return "";
	}
	
	public String get(String name){
		return get(name,root);
	}
	
	/**
	 * implied name is "value"
	 */
	public boolean getBoolean(String element, boolean init){
		// Boolean.valueOf gives true only for "true" in any letter case. Any other text, including
		// an empty attribute, gives false rather than init.
		Element child = getChild(element);
		if (child != null) 
			return Boolean.valueOf(child.getAttribute("value"));
		else 
			return init;
		
	}
	
	public boolean getBoolean(String element, boolean init, Element e){
		Element child = getChild(element, e);
		if (child != null) 
			return Boolean.valueOf(child.getAttribute("value"));
		else 
			return init;
		
	}

	public int getInt(String element, int init){
		// The default is used only when the element is absent. A present but non-numeric value,
		// such as "abc", throws NumberFormatException, while "12" gives 12.
		Element child = getChild(element);
		if (child != null) {
			Object v = child.getAttribute("value");
			if (v != null) 
				return Integer.valueOf(v.toString());
		}
		return init; 
	}
	
	/**
	 * implied name is "value"
	 */
	public int getInt(String element, int init, Element r){
		Element child = getChild(element, r);
		if (child != null) {
			Object v = child.getAttribute("value");
			if (v != null) 
				return Integer.valueOf(v.toString());
		}
		return init; 
	}

	public long getLong(String element, long init){
		// Same rule as getInt: the default covers only a missing element, and bad text throws
		// NumberFormatException.
		Element child = getChild(element);
		if (child != null) 
			return Long.valueOf(child.getAttribute("value")).longValue();
		else 
			return init;
	}
	
	public long getLong(String element, long init, Element r){
	Element child = getChild(element, r);
	if (child != null) 
		return Long.valueOf(child.getAttribute("value")).longValue();
	else 
		return init;
		}

	/**
	 * @param key name of the Element Node
	 */
	public String getValue(String key, String val, String init) {
		// Reads the "value" attribute whatever is passed as val, and returns init only when the
		// element is missing.
		Element child = getChild(key);
		if (child != null) {
			Object v = child.getAttribute("value");
			assert v != null;
			if (v == null)
				v = init;
			return v.toString();
		}
		return init;
	}
	

	public void saveBoolean(String name, boolean state, Element r){
		// Boolean.toString stores "true" or "false", which getBoolean reads back.
		save(name, Boolean.valueOf(state), r);
	}
	
	public void saveBoolean(String name, boolean state){
		save(name, Boolean.valueOf(state));
	}
	
	public void save(String name, Object obj, Element r){//implied name is "value"
		// obj.toString() is called unconditionally, so a null obj throws NullPointerException.
		Element p = newElement(name,r);
		p.setAttribute("value", obj.toString());
	}

	public void save(String name, Object obj){//implied name is "value"
		Element p = newElement(name,root);
		p.setAttribute("value", obj.toString());
	}
	
	public void saveInt(String name, int value, Element r){//implied name is "value"
		save(name, Integer.valueOf(value), r);
	}
	
	public void saveInt(String name, int value){//implied name is "value"
		save(name, Integer.valueOf(value), root);
	}

	public void saveLong(String name, long value, Element r){//implied name is "value"
		save(name, Long.valueOf(value), r);
	}

	public void saveColor(String elementName, RGB color) {
		// A null color writes nothing and leaves any color stored earlier. The three attributes
		// match those read by loadColor.
		if (color != null) {

			Element element = newElement(elementName, root);
			element.setAttribute("red", String.valueOf(color.red));
			element.setAttribute("green", String.valueOf(color.green));
			element.setAttribute("blue", String.valueOf(color.blue));

		}

	}
	public void saveSashWeights(Hashtable<String,int[]> sashWeights) {
		if(sashWeights == null) return;
		Enumeration<String> keys = sashWeights.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			Element sashWeight = newElement("sashweight", root);
			sashWeight.setAttribute("name", key);

			int[] weights = sashWeights.get(key);
			// The weights are joined with commas; for example {30, 70} becomes "30,70".
			String weightString = String.valueOf(weights[0]);
			for (int i = 1; i < weights.length; i++) {
				weightString += ',' + String.valueOf(weights[i]);

			}
			sashWeight.setAttribute("weight", weightString);
		}

	}

	public String rectToString(Rectangle r){
		// For example, a Rectangle(10, 20, 300, 400) becomes "rect[10,20,300,400]", the form that
		// stringToRect parses.
		return new StringBuilder("rect[")
		.append(r.x).append(",").append(r.y).append(",").append(r.width).append(",").append(r.height)
		.append("]").toString();
	}
	
	public Rectangle stringToRect(String s){

		Rectangle nr = null;
		if(s == null) return nr;
		// The prefix may appear anywhere in s, and the data runs from just after it (hence the
		// offset of 5) to the next ']'. Null is returned if either marker is missing.
		int ch = s.indexOf("rect[");
		if(ch == -1) return nr;
		int end = s.indexOf("]", ch);
		if(end == -1) return nr;
		String data = s.substring(ch+5,end);
		
		// Fewer than four tokens throw NoSuchElementException, and non-numeric tokens throw
		// NumberFormatException.
		StringTokenizer st = new StringTokenizer(data, ",");
		String x = st.nextToken();
		String y = st.nextToken();
		String width = st.nextToken();
		String height = st.nextToken();
		return
			new Rectangle(Integer.parseInt(x), Integer.parseInt(y)
					,Integer.parseInt(width), Integer.parseInt(height));
	}
	
	
	public String windowSettingsToString(WindowSettings w){
		if(w == null) return "";
		
		// For example, visible true, maximized false and bounds (10,20,300,400) produce
		// "true,false,rect[10,20,300,400]".
		String out = new StringBuilder(Boolean.toString(w.visible))
		.append(",").append(Boolean.toString(w.maximized))
		.append(",").append(rectToString(w.bounds)).toString();
		return out;
	}
	
	public WindowSettings windowSettingsFromString(String s) {
		WindowSettings nr = null;
		if(s == null || s.length() == 0) return nr;
		StringTokenizer st = new StringTokenizer(s, ",");
		String visible = st.nextToken();
		String maximized = st.nextToken();
		// The rectangle also contains commas, so it is found by searching for "rect" rather than
		// by taking further tokens.
		String r = s.substring(s.indexOf("rect"));
		Rectangle b = stringToRect(r);
		// This comparison is case-sensitive, unlike Boolean.valueOf elsewhere; note also that the
		// constructor takes bounds, maximized, visible in that order.
		boolean v = "true".equals(visible);
		boolean m = "true".equals(maximized);
		return new WindowSettings(b,m,v);
	}
	
	public void saveShellBounds(Hashtable<?,?> shellBounds, Element root) {
		if(shellBounds == null) return;
		Element shell = newElement("shell",root);
		
		// When the table has no "maximized" entry, the shell is stored as maximized.
		boolean isMaximized = true;
		if(shellBounds.containsKey("maximized"))
			isMaximized = (Boolean) shellBounds.get("maximized");
		if (!Platform.isMac())
			shell.setAttribute("maximized", String.valueOf(isMaximized)
					.toLowerCase());
		else//never stored as maximized on Mac
			shell.setAttribute("maximized", String.valueOf(false).toLowerCase());

		// Bounds are optional, and when absent only the maximized attribute is written.
		if(shellBounds.containsKey("bounds")){
			Rectangle bound = (Rectangle)shellBounds.get("bounds");
			shell.setAttribute("height", String.valueOf(bound.height));
			shell.setAttribute("width", String.valueOf(bound.width));
			shell.setAttribute("x", String.valueOf(bound.x));
			shell.setAttribute("y", String.valueOf(bound.y));
		}
	}
	
	public void saveHashtable(Hashtable<?,?> hash, Element root, String name){
		if(hash == null) return;
		Element elem =newElement(name,root);
		hash.keySet();
		Iterator<?> keyIt = hash.keySet().iterator();
		while(keyIt.hasNext()){
			// Keys are cast to String, so any other key type throws ClassCastException. Hashtable
			// never holds null values, so obj is always non-null.
			String key = (String)keyIt.next();
			Object obj = hash.get(key);
			
			// A rectangle becomes a child element named by the key, holding four attributes; every
			// other value becomes an attribute on elem itself.
			if(obj instanceof Rectangle){
				Rectangle bound = (Rectangle)obj;
				Element rect = newElement(key,elem);
				rect.setAttribute("height", String.valueOf(bound.height));
				rect.setAttribute("width", String.valueOf(bound.width));
				rect.setAttribute("x", String.valueOf(bound.x));
				rect.setAttribute("y", String.valueOf(bound.y));
			}else{
				if(obj instanceof Boolean)
					elem.setAttribute(key, String.valueOf(obj).toLowerCase());
				else
					elem.setAttribute(key, obj.toString());
			}
		}
	}

	public void saveShellBounds(WindowSettings settings,
			Element root, String name) {
		// settings and settings.bounds must be non-null. The attributes written here are the ones
		// that loadShellBounds(String) reads back.
		Element shell = newElement(name,root);
		shell.setAttribute("maximized", String.valueOf(settings.maximized).toLowerCase());
		shell.setAttribute("visible", String.valueOf(settings.visible).toLowerCase());
			Rectangle bound = settings.bounds;
			shell.setAttribute("height", String.valueOf(bound.height));
			shell.setAttribute("width", String.valueOf(bound.width));
			shell.setAttribute("x", String.valueOf(bound.x));
			shell.setAttribute("y", String.valueOf(bound.y));
	}

	public void saveValue(String elementName, String value, Element root) {
		// A null attribute name makes the four-argument overload store under "value".
		saveValue(elementName,null, value, root);

	}
	public void saveValue(String elementName, String value) {
		// This goes through save, so a null value throws NullPointerException, whereas the
		// four-argument overload stores "" instead.
		save(elementName,value);
	}

	public void saveValue(String elementName, String attribute, String value,
			Element root) {
		if(value == null) value = "";
		Element element = newElement(elementName, root);
		if (attribute != null)
			element.setAttribute(attribute, value);
		else
			element.setAttribute("value", value);
	}
	
	public void saveString(String elementName, String value, Element r) {
		saveValue(elementName, "value", value, r);
	}
	
	public void saveString(String elementName, String value) {
		saveValue(elementName, "value", value, root);
	}

	public String getValue(String key, String init) {
		// Returns init when the element is absent, and otherwise the value attribute, which may be
		// "".
		String out = getValue(key, "value", init);
		if(out == null) 
			out = getValue(key, "value", init);//default attribute name
		return out;
	}
	
	public RGB loadColor(String element, RGB init) {
		// A missing element returns init, but an element lacking any of the three attributes
		// throws NumberFormatException when parsing "".
		Element child = getChild(element);

		if (child != null) {
			int red = Integer.parseInt(child.getAttribute("red"));
			int green = Integer.parseInt(child.getAttribute("green"));
			int blue = Integer.parseInt(child.getAttribute("blue"));

			return new RGB(red, green, blue);
		} else
			return init;
	}
	
	public Font loadFont(String fontName) {
		Font font = null;

		Element textFontElement = getChild(fontName);

		if (textFontElement != null) {
			// Reads the name, height and style attributes; non-numeric height or style throws
			// NumberFormatException.
			FontData fontData = new FontData(textFontElement
					.getAttribute("name"), Integer
					.parseInt(textFontElement.getAttribute("height")), Integer
					.parseInt(textFontElement.getAttribute("style")));

			fontData.setLocale(Dictionary.selectedLocale.toString());
			// Returns null when the element is missing. An SWT Font holds a native resource, so
			// whoever receives it must dispose it.
			font = new Font(GUI.display, fontData);
		}
		return font;
	}
	
	public Hashtable<String, int[]> loadSashWeights() {
		Hashtable<String,int[]> sashWeights = new Hashtable<String, int[]>();
		getChild("sashweight");

		return sashWeights;
	}
	public static String intsToString(int[] i){
		// Joins the values with commas, for example {3, -1, 42} becomes "3,-1,42". It then parses
		// the string back and throws IllegalArgumentException if the round trip differs.
		String out = "";
		for(int x=0;x<i.length;x++){
			if(out.length() >0) out += ",";
			out += Integer.toString(i[x]);
		}
		int[] test = intsFromString(out);
		if(test.length != i.length) throw new IllegalArgumentException("assert failed");
		for(int x=0;x<test.length;x++) 
			if(test[x] != i[x]) throw new IllegalArgumentException("assert failed");
		return out;
	}
	public static int[] intsFromString(String s){
		// Null or empty input gives null rather than an empty array, and an empty piece such as in
		// "1,,2" throws NumberFormatException.
		if(s == null || s.length() == 0) return null;
		String [] ints = s.split(",");
		int out[] = new int[ints.length];
		for(int x=0;x<ints.length;x++) out[x] = Integer.parseInt(ints[x]);
		return out;
	}
	
	public Hashtable<String,Serializable> loadShellBounds() {
		Hashtable<String,Serializable> shellBounds = new Hashtable<String, Serializable>();
		Element shellBoundsElem = getChild("shell");
		// With no shell element at all, the table holds only maximized=true.
		if (shellBoundsElem != null) {
			// Width, x and y are read only when height is present, and then each must also parse
			// as an integer.
			if (shellBoundsElem.hasAttribute("height")) {
				Rectangle bound = new Rectangle(0, 0, 0, 0);
				bound.height = Integer.parseInt(shellBoundsElem
						.getAttribute("height"));
				bound.width = Integer.parseInt(shellBoundsElem
						.getAttribute("width"));
				bound.x = Integer.parseInt(shellBoundsElem.getAttribute("x"));
				bound.y = Integer.parseInt(shellBoundsElem.getAttribute("y"));
				shellBounds.put("bounds", bound);
			}
			if (shellBoundsElem.getAttribute("maximized") != null) {
				// Anything other than "true" in any case, including an absent attribute, gives
				// false.
				Boolean isMaximized = Boolean.valueOf(shellBoundsElem
						.getAttribute("maximized"));
				shellBounds.put("maximized", isMaximized);
			}
		} else {
			shellBounds.put("maximized", true);
		}
		return shellBounds;
	}
	
	public WindowSettings loadShellBounds(String name) {
		// Returns null when the element is missing, or when no rectangle is stored.
		Element shellBoundsElem = getChild(name);
		if (shellBoundsElem != null) {
			
			// Both flags default to true and are replaced by the parsed attributes.
			boolean vis = true;
			boolean max = true;
			if (shellBoundsElem.getAttribute("maximized") != null) {
				Boolean isMaximized = Boolean.valueOf(shellBoundsElem
						.getAttribute("maximized"));
				max = isMaximized;
			}
			
			if (shellBoundsElem.getAttribute("visible") != null) {
				Boolean isVisible = Boolean.valueOf(shellBoundsElem
						.getAttribute("visible"));
				vis = isVisible;
			}
			if (shellBoundsElem.getAttribute("height") != null) {
				Rectangle bound = new Rectangle(0, 0, 0, 0);
				bound.height = Integer.parseInt(shellBoundsElem
						.getAttribute("height"));
				bound.width = Integer.parseInt(shellBoundsElem
						.getAttribute("width"));
				bound.x = Integer.parseInt(shellBoundsElem.getAttribute("x"));
				bound.y = Integer.parseInt(shellBoundsElem.getAttribute("y"));
				return new WindowSettings(bound, max, vis);
			}
		}
		return null;
	}

	public void saveLong(String string, long v) {
		save(string, Long.valueOf(v));
		
	}
	/**
	 * Writes only to the file given at construction.
	 */
	public void save() throws IOException{
		if(file == null) throw new IOException("File not defined for saving");
		
		try{
			 TransformerFactory transFactory = TransformerFactory.newInstance();
			    Transformer transformer = transFactory.newTransformer();
			    // Selects every text node that holds only whitespace.
			    NodeList blank = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//text()[normalize-space()='']", doc, XPathConstants.NODESET);
			    for (int x = 0; x < blank.getLength(); x++) // the indent read back, which INDENT would indent again
			    	blank.item(x).getParentNode().removeChild(blank.item(x));
			    DOMSource source = new DOMSource(doc);
			    // Encoding and indentation must be set before transform runs.
			    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			    StreamResult result = new StreamResult( file );
			    transformer.transform( source, result );
		}catch (Throwable th) {
			// Any failure is reported as an IOException whose message names the target file's
			// path.
			throw new IOException("Error saving xml file " + file.getAbsolutePath());
		}
	}
}

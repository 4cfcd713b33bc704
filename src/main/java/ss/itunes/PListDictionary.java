package ss.itunes;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an XML property list (plist): a dict becomes a Hashtable, an array an
 * ArrayList, integer an Long, real a Double, true/false a Boolean; string, date and
 * data (base64) stay text.
 */
public class PListDictionary {

	public static Hashtable load(File f) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// the DOCTYPE names Apple's DTD on the internet: never load it
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setValidating(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(f);
		Element root = doc.getDocumentElement();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Object o = value((Element) n);
				if (o instanceof Hashtable)
					return (Hashtable) o;
				break;
			}
		}
		throw new Exception("No dict in plist " + f);
	}

	static Object value(Element e) {
		String tag = e.getTagName();
		if ("dict".equals(tag)) {
			Hashtable<String, Object> map = new Hashtable<String, Object>();
			String key = null;
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element))
					continue;
				Element c = (Element) n;
				if ("key".equals(c.getTagName())) {
					key = c.getTextContent();
				} else if (key != null) {
					Object v = value(c);
					if (v != null)
						map.put(key, v);
					key = null;
				}
			}
			return map;
		} else if ("array".equals(tag)) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					list.add(value((Element) n));
			return list;
		} else if ("integer".equals(tag)) {
			return Long.valueOf(e.getTextContent().trim());
		} else if ("real".equals(tag)) {
			return Double.valueOf(e.getTextContent().trim());
		} else if ("true".equals(tag)) {
			return Boolean.TRUE;
		} else if ("false".equals(tag)) {
			return Boolean.FALSE;
		}
		return e.getTextContent();
	}
}

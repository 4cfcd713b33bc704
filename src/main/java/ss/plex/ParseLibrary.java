/*
 * Fetches the server's root page in two ways, converts the XML to JSON and reads the "Directory"
 * entries of the "MediaContainer" element. One request goes through AConnection, the other through
 * a shared commons-httpclient HttpClient, and headers and JSON are printed along the way.
 */
package ss.plex;

import java.io.IOException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

import ss.net.AConnection;

public class ParseLibrary {
	String hostPort = "http://192.168.0.101:32400";

	HttpClient client = new HttpClient();

	static int defTimeoutSeconds = 300; 
	AuthScope scope = null;
	
	String test() throws IOException {
		AConnection c = new AConnection(hostPort);
		NameValuePair[] h = new NameValuePair[] {
				
		};
		c.doGet("/", h);
		return c.getText();
	}
	public void println(Object o) {
		System.err.println(o);
	}
	/**
	 * Points the shared client at the fixed host and port before the request, asks for JSON
	 * through the Accept header, and prints the request headers to standard error.
	 */
	String test2(String url ) throws IOException {
		GetMethod method = new GetMethod(url);
        
        client.getHostConfiguration().setHost("192.168.0.101", 32400, "http");
		method.setRequestHeader("Accept", "application/json, text/javascript, */*");
        client.executeMethod(method);
        
        for (Header o: method.getRequestHeaders()) {
        	println(o);
        }
        
        return method.getResponseBodyAsString();
	}
	/**
	 * Spaces per nesting level passed to JSONObject.toString(int).
	 */
	public static int PRETTY_PRINT_INDENT_FACTOR = 4;

	
	/**
	 * Parses with XML.toJSONObject, prints the indented form to standard output, and returns the
	 * parsed object.
	 */
	public JSONObject toJSON(String xml) throws JSONException {
		JSONObject xmlJSONObj = XML.toJSONObject(xml);
		String jsonPrettyPrintString = xmlJSONObj.toString(PRETTY_PRINT_INDENT_FACTOR);
		System.out.println(jsonPrettyPrintString);
		return xmlJSONObj;
	}
	public static void main(String arg[]) {
		ParseLibrary lib = new ParseLibrary();
		
		try {
			String t1 = lib.test();
			String t2 = lib.test2("/");
			JSONObject mediaContainer = lib.toJSON(t2);
			boolean mc = mediaContainer.has("MediaContainer");
			if (true) {
				mediaContainer = mediaContainer.getJSONObject("MediaContainer");
			}
			String jsonPrettyPrintString = mediaContainer.toString(PRETTY_PRINT_INDENT_FACTOR);
			System.out.println(jsonPrettyPrintString);
			if (true) {
				boolean b = mediaContainer.has("Directory");
				// getJSONArray throws JSONException when "Directory" is missing or is a single
				// object, and the catch below prints it.
				mediaContainer.getJSONArray("Directory");
				
				System.err.println(b + "< " + mc);
				JSONArray dirs = mediaContainer.getJSONArray("Directory");
				for (int x=0;x<dirs.length(); x++ ) {
					JSONObject dir = dirs.getJSONObject(x);
					// getInt and getString throw when an entry lacks the field, which ends the
					// loop through the same catch.
					int count = dir.getInt("count");
					String key = dir.getString("key");
					String title = dir.getString("title");
				}
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	
}

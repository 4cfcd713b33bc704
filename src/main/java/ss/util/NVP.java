package ss.util;

import org.apache.commons.httpclient.NameValuePair;

/** 
 * Name/value pair whose string form is name=value.
 */
public class NVP extends NameValuePair
{
	private static final long serialVersionUID = 8957447048259137594L;

	/**
	 * Constructor.
	 * 
	 * @param name The name.
	 * @param value The value.
	 */
	public NVP(String name, String value)
	{
		super(name, value);
	}

	/**
	 * Get a String representation of this pair. Returns
	 * <name>=<value>
	 * 
	 * @return A string representation.
	 */
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append(this.getName()).append("=").append(this.getValue());
		return buf.toString();
	}

}

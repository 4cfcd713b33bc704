// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): a UTF-8 string chunk.
package de.kapsi.net.daap.chunks;

import java.nio.charset.StandardCharsets;

public class StringChunk extends AbstractChunk {
	private final String value;

	public StringChunk(String code, String name, String value) {
		super(code, name);
		this.value = value == null ? "" : value;
	}

	public String getValue() {
		return value;
	}

	public byte[] value() {
		return value.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		return super.toString() + " " + value;
	}
}

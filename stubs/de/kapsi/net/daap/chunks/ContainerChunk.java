// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): a container chunk holding other chunks.
package de.kapsi.net.daap.chunks;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContainerChunk extends AbstractChunk {
	private final List<Chunk> children = new ArrayList<Chunk>();

	public ContainerChunk(String code, String name) {
		super(code, name);
	}

	public void add(Chunk c) {
		children.add(c);
	}

	public byte[] value() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		for (Chunk c : children)
			write(c, out);
		return bos.toByteArray();
	}
}

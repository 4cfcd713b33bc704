package media.player.impl;

import java.io.DataInput;
import java.io.IOException;

/** An ISO base media file box. */
public interface IsoBox {

	String getType();

	IsoBox getParent();

	void init(IsoBox parent, String type, byte[] uuid) throws BoxException;

	long parse(DataInput in, long offset, long size) throws IOException, BoxException;

	long getSize();
}

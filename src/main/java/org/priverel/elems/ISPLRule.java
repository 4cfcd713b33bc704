package org.priverel.elems;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A rule of a smart playlist, inside the rules data object (type 51).
 */
public interface ISPLRule {

    public void decode(InputStream is) throws IOException;

    public void encode(OutputStream os) throws IOException;

    public int getTotalLength();
}

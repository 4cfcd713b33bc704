// Stand-in for BlowfishJ's BlowfishInputStream (not served by any registry): Blowfish CBC decryption from the JDK (javax.crypto).
package BlowfishJ;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a stream written as an 8-byte CBC IV followed by Blowfish cipher text (PKCS5 padded).
 * The IV is read on the first read.
 */
public class BlowfishInputStream extends FilterInputStream {
	private final SecretKeySpec key;
	private boolean started;

	public BlowfishInputStream(byte[] key, int off, int len, InputStream in) {
		super(in);
		this.key = new SecretKeySpec(key, off, len, "Blowfish");
	}

	private void start() throws IOException {
		if (started)
			return;
		started = true;
		byte[] iv = new byte[8];
		new DataInputStream(in).readFully(iv);
		try {
			Cipher c = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			in = new CipherInputStream(in, c);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public int read() throws IOException {
		start();
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		start();
		return in.read(b, off, len);
	}
}

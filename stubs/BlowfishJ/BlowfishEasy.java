// Stand-in for BlowfishJ's BlowfishEasy (not served by any registry): string encryption with Blowfish from the JDK (javax.crypto).
package BlowfishJ;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text to a hex string (8-byte CBC IV, then the cipher text) and back.
 * The key is the SHA-1 digest of the password.
 */
public class BlowfishEasy {
	private final SecretKeySpec key;
	private final SecureRandom random = new SecureRandom();

	public BlowfishEasy(char[] password) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			for (char c : password) {
				sha.update((byte) (c >> 8));
				sha.update((byte) c);
			}
			key = new SecretKeySpec(sha.digest(), "Blowfish");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String encryptString(String plainText) {
		try {
			byte[] iv = new byte[8];
			random.nextBytes(iv);
			Cipher c = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] enc = c.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : iv)
				sb.append(String.format("%02x", b & 0xff));
			for (byte b : enc)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the plain text, or null if the text is not a valid cipher text of this key */
	public String decryptString(String cipherText) {
		try {
			String hex = cipherText.trim();
			byte[] all = new byte[hex.length() / 2];
			for (int i = 0; i < all.length; i++)
				all[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			if (all.length < 16)
				return null;
			Cipher c = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, 8));
			return new String(c.doFinal(all, 8, all.length - 8), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}

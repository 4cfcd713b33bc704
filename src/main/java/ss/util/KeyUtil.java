package ss.util;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * Public keys from their encoded form.
 */
public class KeyUtil {

	/** the DSA public key of the X.509 encoded bytes */
	public static PublicKey getPublic(byte[] encoded) throws GeneralSecurityException {
		return KeyFactory.getInstance("DSA").generatePublic(new X509EncodedKeySpec(encoded));
	}
}

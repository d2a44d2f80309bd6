package issi.admin;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the database user and password that the page passes to the applet, as
 * Base64 text of their AES cipher.
 */
public class StringEncrypter {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private final SecretKeySpec clave = new SecretKeySpec("issi-cellbyte-hd".getBytes(UTF8), "AES");

	public String encrypt(String texto) {
		return Base64.getEncoder().encodeToString(cifrar(Cipher.ENCRYPT_MODE, texto.getBytes(UTF8)));
	}

	/** Throws IllegalArgumentException when texto is not the encrypt of any text. */
	public String decrypt(String texto) {
		return new String(cifrar(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(texto)), UTF8);
	}

	private byte[] cifrar(int modo, byte[] datos) {
		try {
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(modo, clave);
			return cipher.doFinal(datos);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}

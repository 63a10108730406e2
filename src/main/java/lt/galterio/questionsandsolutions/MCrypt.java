package lt.galterio.questionsandsolutions;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with the app's own key and IV, the encoding that the API protocol and the stored
 * token use. The text is padded with spaces to the block size, so callers trim() the decrypted text.
 */
public class MCrypt {
	private static final String IV = "q7Ns2kLp0xVe4TgB";
	private static final String SECRET_KEY = "Gw5hRz8mUc1YdJo3";

	private IvParameterSpec ivSpec = new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8));
	private SecretKeySpec keySpec = new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "AES");

	public byte[] encrypt(String text) throws Exception {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		byte[] padded = Arrays.copyOf(bytes, (bytes.length + 15) / 16 * 16);
		Arrays.fill(padded, bytes.length, padded.length, (byte) ' ');
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		return cipher.doFinal(padded);
	}

	/**
	 * Takes the hex that bytesToHex makes.
	 */
	public byte[] decrypt(String hex) throws Exception {
		byte[] code = new byte[hex.length() / 2];
		for (int i = 0; i < code.length; i++) {
			code[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		return cipher.doFinal(code);
	}

	public static String bytesToHex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}
}

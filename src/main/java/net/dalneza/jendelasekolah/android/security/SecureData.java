/*
 * Turns text into Base64 strings by XORing each character with the decimal digits of a numeric
 * key. Secure picks a random key per call and returns it offset by a caller-supplied delta,
 * alongside the encoded data.
 */
package net.dalneza.jendelasekolah.android.security;

import android.util.Pair;

import net.dalneza.jendelasekolah.android.util.func.RandomUtil;

import org.apache.commons.codec.binary.Base64;

public class SecureData {

	/**
	 * Each request or response kind uses its own delta, which Secure adds to the random key.
	 */
	public static int DeltaInfo		= 34;
	public static int DeltaIdentity	= 17;
	public static int DeltaSession	= 77;
	public static int DeltaData		= 45;
	public static int DeltaResponse	= 57;

	public static int DeltaProtocol	= 54;

	public static String XorEncrypt(String strData, int kunci) {
    	String data = strData;
        String key = kunci + "";
        StringBuilder buf = new StringBuilder();

        int i = 0;
		final int lenData = data.length();
		final int lenKey = key.length();
		while (i < lenData) {
            // The key cycles over its digit characters. For kunci 12345, data character 6 is XORed
            // with key.charAt(6 % 5), which is '2'.
            buf.append((char) (data.charAt(i) ^ key.charAt(i % lenKey)));
            i++;
        }

        return new String(Base64.encodeBase64(buf.toString().getBytes()));
	}

	public static String XorDecrypt(String strData, int kunci) {
    	// Decoding reverses XorEncrypt: Base64 is undone first, then the same digit-key XOR
    	// restores the characters, given the same kunci.
    	strData = new String(Base64.decodeBase64(strData.getBytes()));
    	String data = strData;
        String key = kunci + "";
        StringBuilder buf = new StringBuilder();

        int i = 0;
		final int lenData = data.length();
		final int lenKey = key.length();
		while (i < lenData) {
            buf.append((char) (data.charAt(i) ^ key.charAt(i % lenKey)));
            i++;
        }

        return buf.toString();
	}

	public static Pair<String, String> Secure(String strData, int delta, int baseKey) {
		// With baseKey 10000 and a random value of 2345, kunci is 12345, and with DeltaInfo 34 the
		// returned key text is "12379".
		int kunci = baseKey + RandomUtil.NextInt(1000, 9999);
		String encData = SecureData.XorEncrypt(strData, kunci);

		String encKey = "";
		encKey += (kunci + delta);

		return new Pair<String, String>(encKey, encData);
	}

}

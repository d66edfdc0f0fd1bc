/*
 * Wraps one javax.crypto Cipher built from an algorithm, mode and padding name, and uses it to
 * encrypt byte arrays or strings and to decrypt hex text. Each encrypt or decrypt call
 * re-initialises the shared cipher in its own direction before doFinal, so the two can be called
 * in any order. The stored IV is passed only in CBC mode. Padding and block-size failures in
 * doFinal produce an empty array instead of an exception.
 */
package acme;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class CipherHelper {
	private Cipher cipher;
	private final SecretKey key;
	private final String strMode;
	private final byte[] iv;

	public CipherHelper(String cipherAlgo, String strMode, String strPadding,
			SecretKey key, byte[] iv) {
		this.key = key;
		this.strMode = strMode;
		this.iv = iv;
		try {
			// Builds a transformation such as "AES/CBC/PKCS5Padding". Unknown names become
			// IllegalArgumentException.
			cipher = Cipher.getInstance(cipherAlgo + "/" + strMode + "/"
					+ strPadding);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("No such algorithm: " + cipherAlgo, e);
		} catch (NoSuchPaddingException e) {
			throw new IllegalArgumentException("No such padding: " + strPadding, e);
		}
	}
	
	private void initEncrypt(){
		try {
			// The comparison ignores case, so "cbc" also gets the IV.
			if(strMode.compareToIgnoreCase("CBC") == 0)
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			else
				cipher.init(Cipher.ENCRYPT_MODE, key);			
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException("Invalid key", e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalArgumentException("Invalid AlgorithmParameter", e);
		}
	}
	
	public byte[] encryptString(String strIn) {
		// getBytes uses the platform default charset, so the ciphertext can differ between JVMs
		// with different defaults.
		byte[] bIn = strIn.getBytes();
		return(encrypt(bIn));
	}
	
	public byte[] encrypt(byte[] bIn) {
		// The cipher may have been used in the other mode since the last call
		initEncrypt();
		try {
			return(cipher.doFinal(bIn));
		} catch (BadPaddingException e) {
			System.out.println("Bad padding");
		} catch (IllegalBlockSizeException e) {
			System.out.println("Illegal block size");
		}
		// Callers cannot tell a padding or block-size failure apart from an empty result.
		return(new byte[0]);
	}
	
	private void initDecrypt(){
		try {
			if(strMode.compareToIgnoreCase("CBC") == 0)
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			else
				cipher.init(Cipher.DECRYPT_MODE, key);			
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException("Invalid key", e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalArgumentException("Invalid AlgorithmParameter", e);
		}
	}
	
	public byte[] decryptHex(String strHex) {
		byte[] bIn = hexToBytes(strHex);
		// Invalid hex gives an empty array without attempting decryption.
		if(bIn == null)
			return(new byte[0]);
		return(decrypt(bIn));
	}
	
	private byte[] decrypt(byte[] bIn) {
		// The cipher may have been used in the other mode since the last call
		initDecrypt();
		try {
			return(cipher.doFinal(bIn));
		} catch (BadPaddingException e) {
			System.out.println("Bad padding");
		} catch (IllegalBlockSizeException e) {
			System.out.println("Illegal block size");
		}
		return(new byte[0]);
	}
	
	public static int validateHex(String hex){
		// Odd lengths are rejected, for example "abc". The method returns -1 for invalid input and
		// 0 for valid input.
		if(hex.length() % 2 != 0)
			return(-1);
		for(int i = 0; i < hex.length(); i++){
			if((hex.charAt(i) < 'a' || hex.charAt(i) > 'f') &&
					(hex.charAt(i) < 'A' || hex.charAt(i) > 'F') &&
					(hex.charAt(i) < '0' || hex.charAt(i) > '9')){
				return(-1);
			}
		}
		return(0);
	}
	
	public static byte[] hexToBytes(String hex) {	
		if(validateHex(hex) != 0)
			return(null);
		byte[] bytes = new byte[hex.length()/2];
		for (int pos = 0; pos < hex.length(); pos += 2) {
			try{
				// Each two-character pair is parsed as a short and then narrowed, so "ff" gives
				// 255, which becomes the byte -1.
				bytes[pos / 2] = (byte) Short.parseShort(hex.substring(pos,
						pos + 2), 16);
			}
			catch(java.lang.NumberFormatException e){
			}
		}
		return (bytes);
	}
}

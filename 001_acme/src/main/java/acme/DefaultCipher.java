package acme;

import com.zenrano.xcommon.crypto.ICipher;

import javax.crypto.spec.SecretKeySpec;

/**
 * Decodes the passwords stored ciphered (AES, hex) in the agent's settings files with CipherHelper.
 * The key is given in hex by the system property cipher.key (--options "-Dcipher.key=..."); without
 * it, or for a value that does not decode, the value is read as written.
 */
public class DefaultCipher implements ICipher {

    private final CipherHelper helper;

    public DefaultCipher() {
        String key = System.getProperty("cipher.key");
        byte[] keyBytes = key == null ? null : CipherHelper.hexToBytes(key);
        helper = keyBytes == null || keyBytes.length == 0 ? null : new CipherHelper("AES", "ECB", "PKCS5Padding", new SecretKeySpec(keyBytes, "AES"), null);
    }

    @Override
    public String decrypt(String cipheredText) {
        if (helper == null || CipherHelper.validateHex(cipheredText) != 0) return cipheredText;
        byte[] clear = helper.decryptHex(cipheredText);
        return clear.length == 0 ? cipheredText : new String(clear);
    }
}

/*
 * Wraps one MessageDigest chosen by algorithm name and hashes strings or byte arrays with it; an
 * unknown name fails construction with IllegalArgumentException.
 */
package acme;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digest {
    
    public MessageDigest digest;
    public Digest(String algorithm) {
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("No such algorithm: " + algorithm, e);
        }
    }
    
    public byte[] hashString(String input) {
        // getBytes() encodes with the platform default charset before hashing.
        return hashBytes(input.getBytes());
    }
    
    public byte[] hashBytes(byte[] input) {
        return digest.digest(input);
    }
}

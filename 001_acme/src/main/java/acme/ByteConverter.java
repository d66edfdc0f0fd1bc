package acme;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The encoding of the values the server stores or hands out in text form (AI credits, one-time
 * tokens): encode masks the UTF-8 bytes of a text, CConversionUtils.byteArrayToByteArrayString
 * writes them as hex, and toBytes reads that hex back to the original bytes.
 */
public class ByteConverter
{
	private static final byte[] MASK = "acme.ByteConverter".getBytes(StandardCharsets.UTF_8);

	public static byte[] encode(String text)
	{
		return mask(text.getBytes(StandardCharsets.UTF_8));
	}

	/** hex text written from encode's bytes → the original bytes */
	public static byte[] toBytes(String hex)
	{
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return mask(bytes);
	}

	/** SHA-1 of the UTF-8 text (40 hex characters once written by byteArrayToByteArrayString) */
	public static byte[] computeDigest(String text)
	{
		try
		{
			return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static byte[] mask(byte[] bytes)
	{
		byte[] out = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			out[i] = (byte) (bytes[i] ^ MASK[i % MASK.length]);
		return out;
	}
}

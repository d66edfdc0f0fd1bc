package com.zenrano.xcommon.crypto;

/**
 * A cipher that turns a stored (ciphered) setting back into its clear text.
 */
public interface ICipher
{
	public String decrypt(String cipheredText);
}

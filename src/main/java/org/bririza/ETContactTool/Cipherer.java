/*
 * AES-CTR stream cipher over the media archive that can start at any byte offset. Encryption and
 * decryption are the same operation. It is serialized into the download's .cip file with its key
 * and position; the javax.crypto state is rebuilt from those on the first process after reading.
 */
package org.bririza.ETContactTool;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class Cipherer implements Serializable {
	private static final long serialVersionUID = 1L;
	private final byte[] key;
	private final byte[] iv;
	private long position;	// offset in the plain file of the next byte processed
	private transient Cipher cipher;

	Cipherer(KeySource keys, long offset) {
		key = keys.key;
		iv = keys.iv;
		position = offset;
	}

	// en- or decrypts len bytes from in to out (they may be the same array) and moves on
	void process(byte[] in, int inOff, int len, byte[] out, int outOff) {
		try {
			if (cipher == null) {
				// the counter block of the 16-byte block holding position, then skip into it
				final byte[] counter = new BigInteger(1, iv).add(BigInteger.valueOf(position / 16)).toByteArray();
				final byte[] block = new byte[16];
				final int n = Math.min(16, counter.length);
				System.arraycopy(counter, counter.length - n, block, 16 - n, n);
				cipher = Cipher.getInstance("AES/CTR/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(block));
				cipher.update(new byte[(int)(position % 16)]);
			}
			cipher.update(in, inOff, len, out, outOff);
			position += len;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}

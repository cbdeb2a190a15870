/*
 * Holds the content key and the initial counter block that the media archive is encrypted with.
 */
package org.bririza.ETContactTool;

class KeySource {
	final byte[] key = {
		(byte)0x3e, (byte)0x71, (byte)0xc2, (byte)0x09, (byte)0x5a, (byte)0xd4, (byte)0x8b, (byte)0x16,
		(byte)0xe7, (byte)0x20, (byte)0x9f, (byte)0x4c, (byte)0xb3, (byte)0x65, (byte)0x0d, (byte)0xa8 };
	final byte[] iv = {
		(byte)0x91, (byte)0x2f, (byte)0x6c, (byte)0xe0, (byte)0x17, (byte)0xb8, (byte)0x43, (byte)0xd9,
		0, 0, 0, 0, 0, 0, 0, 0 };
}

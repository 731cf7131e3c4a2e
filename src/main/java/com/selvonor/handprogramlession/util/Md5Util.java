/*
 * Computes MD5 digests of strings as lowercase hex text. md5 encodes the text as UTF-8, hexes it
 * through bytesToHex and can keep only the middle part. md5Hex hashes the platform default
 * encoding with its own nibble table. Both return null instead of throwing, and md5 also returns
 * null for empty text.
 */
package com.selvonor.handprogramlession.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util
{
	public static final String md5Short(String text)
	{
		return md5(text, true);
	}
	
	static final String md5(String text, boolean shortMode)
	{
		String md5Str = null;
		if (!TextUtils.isEmpty(text))
		{
			try
			{
				MessageDigest digest = MessageDigest.getInstance("MD5");
				byte[] tmp = digest.digest(text.getBytes("utf-8"));
				md5Str = bytesToHex(tmp);
				if (shortMode) {
					// Keeps characters 8 to 23 of the 32-character hex string, which are the
					// middle 8 digest bytes.
					md5Str = md5Str.substring(8, 24);
				}
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		return md5Str;
	}
	
	static final String bytesToHex(byte[] bytes)
	{
		StringBuffer md5str = new StringBuffer();

		for (int i = 0; i < bytes.length; i++)
		{
			int digital = bytes[i];
			// Maps a signed byte onto 0..255, so -1 becomes 255 and prints as "ff".
			if (digital < 0) {
				digital += 256;
			}
			// Pads single-digit values, so 10 becomes "0a" and every byte yields exactly two
			// characters.
			if (digital < 16) {
				md5str.append("0");
			}
			md5str.append(Integer.toHexString(digital));
		}
		return md5str.toString();
	}

	public static String md5Hex(String data)
	{
		String md5Result = null;

		char hexDigits[] = { '0', '1', '2', '3', '4',
				'5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		try
		{
			byte[] strTemp = data.getBytes();

			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(strTemp);

			byte[] md = mdTemp.digest();
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++)
			{
				byte byte0 = md[i];
				// The byte is sign-extended before the shift, but masking with 0xF keeps only the
				// high nibble, so 0xAB gives 'a' and then 'b'.
				str[(k++)] = hexDigits[(byte0 >>> 4 & 0xF)];
				str[(k++)] = hexDigits[(byte0 & 0xF)];
			}
			md5Result = new String(str);
		}
		catch (Exception e)
		{
			md5Result = null;
		}

		return md5Result;
	}
}

/*
 * Computes a file's message digest as lowercase hex by feeding it to MessageDigest in 8 KB chunks.
 */
package com.JALRONEX.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashTools {

	/**
	 * 文件内容的摘要(十六进制)，algorithm如"SHA-1"；读不了文件时返回""
	 */
	public static String GetFileHashCode(File file, String algorithm) {
		InputStream is = null;
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			is = new FileInputStream(file);
			byte buf[] = new byte[8192];
			int numread;
			// read returns -1 at end of file, which ends the loop.
			while ((numread = is.read(buf)) > 0) {
				digest.update(buf, 0, numread);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// Masking keeps negative bytes from printing sign-extended: byte -1 gives "ff" and
				// 10 gives "0a", so a 20-byte SHA-1 becomes 40 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only after one of the exceptions above was caught and printed.
		return "";
	}

}

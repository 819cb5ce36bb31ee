/*
 * Stand-in for com.cundong.utils.PatchUtils, a native (JNI) bspatch library that no registry serves.
 * Only the call that UpdateManager makes: the bsdiff (BSDIFF40) patch is applied by io.sigpipe:jbsdiff.
 */
package com.cundong.utils;

import io.sigpipe.jbsdiff.InvalidHeaderException;
import io.sigpipe.jbsdiff.Patch;

import org.apache.commons.compress.compressors.CompressorException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class PatchUtils {

	/**
	 * 用patchPath的补丁把oldApkPath合成为newApkPath，成功返回0，失败返回-1
	 */
	public static int patch(String oldApkPath, String newApkPath, String patchPath) {
		try {
			byte[] oldBytes = Files.readAllBytes(new File(oldApkPath).toPath());
			byte[] patchBytes = Files.readAllBytes(new File(patchPath).toPath());
			OutputStream out = new FileOutputStream(newApkPath);
			try {
				Patch.patch(oldBytes, patchBytes, out);
			} finally {
				out.close();
			}
			return 0;
		} catch (CompressorException e) {
			e.printStackTrace();
		} catch (InvalidHeaderException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

}

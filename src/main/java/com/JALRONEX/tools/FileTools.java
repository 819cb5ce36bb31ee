/*
 * Static helpers for files given by path: writing one UTF-8 line, deleting, and renaming within
 * the same directory.
 */
package com.JALRONEX.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class FileTools {

	/**
	 * 把text作为一行写入path，append为true时追加到文件末尾
	 */
	public static void writetxt(String text, String path, boolean append) throws IOException {
		Writer writer = new OutputStreamWriter(new FileOutputStream(path, append), "UTF-8");
		try {
			// The newline is added here, so callers pass text without one.
			writer.write(text + "\n");
		} finally {
			writer.close();
		}
	}

	/**
	 * 删除文件，路径上已没有文件时返回true
	 */
	public static boolean deleteFile(String path) {
		File file = new File(path);
		// Short-circuits, so a missing file counts as deleted and delete is never called on it.
		return !file.exists() || file.delete();
	}

	/**
	 * 在同一目录下把文件改名为newName，成功返回true
	 */
	public static boolean changeFilename(String path, String newName) {
		File file = new File(path);
		// For a bare file name getParentFile is null, and newName then resolves against the
		// working directory.
		return file.renameTo(new File(file.getParentFile(), newName));
	}

}

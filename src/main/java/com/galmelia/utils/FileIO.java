package com.galmelia.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileIO {

	/**
	 * Creates the missing parent folders first, so an unzipped entry in a subfolder can be written.
	 */
	public static FileOutputStream openOutputStream(File file) throws IOException {
		File parent = file.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Cannot create folder " + parent);
		}
		return new FileOutputStream(file);
	}

	public static FileInputStream openInputStream(File file) throws IOException {
		return new FileInputStream(file);
	}

	/**
	 * A new, empty folder with a unique name under parentDir.
	 */
	public static File createTempDir(File parentDir) throws IOException {
		File dir = File.createTempFile("tmp", "", parentDir);
		if (!dir.delete() || !dir.mkdir()) {
			throw new IOException("Cannot create folder " + dir);
		}
		return dir;
	}

	/**
	 * Copies rather than moves: src stays, dst is overwritten.
	 */
	public static boolean copyFile(File src, File dst) throws IOException {
		InputStream in = openInputStream(src);
		try {
			OutputStream out = openOutputStream(dst);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return true;
	}

	/**
	 * Deletes depth first; a missing or null folder is left alone.
	 */
	public static void deleteDir(File dir) {
		if (dir == null) {
			return;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		dir.delete();
	}
}

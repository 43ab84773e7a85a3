/*
 * zip opens the archive, then copies each non-empty name's file into an entry named by the file's
 * last path part, reading 2048 bytes at a time. Each input is closed after its entry, and the
 * archive is closed in every case. Any IOException is logged as fatal and turned into false.
 */
package com.AlreZa.Manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the named files into one zip archive; empty names are skipped.
 */
public class Compress {
	private static final int BUFFER = 2048;
	private String[] mFiles;
	private String mZipFile;

	public Compress(String[] files, String zipFile) {
		mFiles = files;
		mZipFile = zipFile;
	}

	/**
	 * @return true when the archive was written, false when it could not be
	 */
	public boolean zip() {
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(mZipFile));
			try {
				byte[] data = new byte[BUFFER];
				for (String name : mFiles) {
					if (name == null || name.length() == 0)
						continue;
					InputStream in = new FileInputStream(name);
					try {
						// Only the base name is kept, so a second file with the same base name
						// makes putNextEntry throw ZipException, and zip returns false.
						out.putNextEntry(new ZipEntry(new File(name).getName()));
						int count;
						while ((count = in.read(data, 0, BUFFER)) != -1)
							out.write(data, 0, count);
					} finally {
						in.close();
					}
				}
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			Logger.write("Compress.zip: " + e, Logger.LOGGER_FATAL);
			return false;
		}
	}
}

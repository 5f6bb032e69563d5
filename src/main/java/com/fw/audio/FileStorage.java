package com.fw.audio;

import com.fw.gps.util.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileStorage {

	private String baseDir;
	public FileStorage() {
		// Uses the app-specific external "file" directory, with a trailing slash so relative paths
		// can be appended directly. getExternalFilesDir returns null when external storage is
		// unavailable, which makes this throw.
		baseDir = Application.getInstance().getExternalFilesDir("file").getPath() + "/";
	}

	public File createFile(String relativePath) throws IOException {
		File file = new File(this.baseDir + relativePath);
		System.out.println(this.baseDir + relativePath);
		file.createNewFile();
		return file;
	}

	public File makeDir(String dirName) {
		File file = new File(this.baseDir + dirName);
		file.mkdir();
		return file;
	}

	public boolean fileExists(String relativePath) {
		File file = new File(this.baseDir + relativePath);
		return file.exists();
	}

	/**
	 * Creates a single directory level with mkdir, then copies in 4 KB chunks. It returns null
	 * if creating the file fails, or if the copy fails partway, in which case the partial file is
	 * deleted. The input stream is left open.
	 */
	public File saveStream(String subDir, String fileName, InputStream inputStream) {
		File file = null;
		OutputStream outputStream = null;
		try {
			this.makeDir(subDir);
			file = this.createFile(subDir + fileName);
			outputStream = new FileOutputStream(file);
			byte[] data = new byte[4096];
			int count = 0;
			while ((count = inputStream.read(data)) != -1) {
				outputStream.write(data, 0, count);
			}
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			if (file != null) {
				file.delete();
				file = null;
			}
		} finally {
			try {
				// The NullPointerException case covers an outputStream that was never opened.
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e){
				e.printStackTrace();
			}
		}
		return file;
	}
}

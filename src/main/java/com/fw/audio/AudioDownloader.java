/*
 * Downloads a URL into app storage unless the target file is already there. download returns 0
 * after a save, -2 when the file already exists and no request is made, and -1 when the connection
 * or the save fails.
 */
package com.fw.audio;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AudioDownloader {
	public static int download(String urlString, String subDir, String fileName) {
		int result=-1;
		try {
			FileStorage fileStorage = new FileStorage();
			if (fileStorage.fileExists(subDir + fileName)) {
				result = -2; // 已经存在
			} else {
				InputStream inputStream = openStream(urlString);
				if (fileStorage.saveStream(subDir, fileName, inputStream) == null) {
					inputStream.close();
					result = -1;
				} else {
					inputStream.close();
					result = 0;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Uses the default connection settings. The caller receives the open stream and must close it.
	 */
	public static InputStream openStream(String urlString)
			throws MalformedURLException, IOException {
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		return conn.getInputStream();
	}
}

package com.calletor.kenangan1001;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a URL to a file over HTTP, reporting progress and stopping when the caller cancels. */
public final class DownloadHelper {
	public interface ProgressCallback {
		void setTotalBytes(long totalBytes);

		/** Bytes between two progress reports. */
		int getProgressStep();

		/** Reports the bytes downloaded so far; true cancels the download. */
		boolean onProgress(long downloadedBytes);
	}

	/**
	 * Sends acceptHeader as Accept and refuses a response whose MIME type is in
	 * unacceptableMimeTypes. A failed or cancelled download leaves no file behind.
	 */
	public static void download(String fromUri, File outputFile, String acceptHeader,
			Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			String type = connection.getContentType();
			String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase();
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
				throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
			callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
			boolean completed = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(outputFile)) {
				byte[] buffer = new byte[16 * 1024];
				long downloaded = 0;
				long reported = 0;
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					downloaded += n;
					if (downloaded - reported >= callback.getProgressStep()) {
						reported = downloaded;
						if (callback.onProgress(downloaded))
							return;
					}
				}
				completed = !callback.onProgress(downloaded);
			} finally {
				if (!completed)
					outputFile.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}

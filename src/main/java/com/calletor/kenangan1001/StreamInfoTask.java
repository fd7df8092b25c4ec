package com.calletor.kenangan1001;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics: GET &lt;stream&gt;/7.html, the Shoutcast page whose body is
 * one comma line. A page that is not that line, or a failed fetch, is reported to onError with
 * the stream and a code, and then an empty result follows.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
	public interface ResultCallback {
		void onResult(TrackMetadata metadata);

		void onError(String stream, int code);
	}

	/** The page came, but it is not the statistics line. */
	public static final int ERROR_NOT_STATISTICS = -1;
	/** The page could not be fetched. */
	public static final int ERROR_FETCH = -2;
	/** The server answered with an error page. */
	public static final int ERROR_HTTP = -3;

	private final ResultCallback callback;
	private String stream;
	private int errorCode;

	public StreamInfoTask(ResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... streams) {
		stream = streams[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(stream + (stream.endsWith("/") ? "" : "/") + "7.html").openConnection();
			// Shoutcast servers send the statistics page to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() / 100 != 2) {
					errorCode = ERROR_HTTP;
					return null;
				}
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) != -1; )
						page.write(buffer, 0, n);
				}
				String html = page.toString("UTF-8");
				TrackMetadata metadata = TrackMetadata.parse(html.replaceAll("<[^>]*>", "").trim());
				if (metadata == null)
					errorCode = ERROR_NOT_STATISTICS;
				return metadata;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = ERROR_FETCH;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object metadata) {
		if (metadata == null) {
			callback.onError(stream, errorCode);
			metadata = TrackMetadata.empty();
		}
		callback.onResult((TrackMetadata) metadata);
	}
}

package com.mivorio.dev442089.app465876;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's status on its SHOUTcast server, executed with the stream URL. The
 * server's page <stream base>/7.html holds seven comma-separated values in its body: current
 * listeners, status, peak, max and unique listeners, bitrate, song title.
 * On failure the callback gets onError(url, code) and then onLoaded(TrackLookupResult.empty()).
 */
public class ShoutcastInfoTask extends MetadataTask<String, TrackLookupResult> {

	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final TrackLookup.LoadCallback callback;
	private String url;
	private int errorCode;

	public ShoutcastInfoTask(TrackLookup.LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackLookupResult doInBackground(String... urls) {
		url = urls[0];
		String html;
		try {
			html = fetch(url);
		}
		catch (IOException e) {
			e.printStackTrace();
			errorCode = TrackLookup.ERROR_FETCH;
			return null;
		}
		TrackLookupResult result = parse(html);
		if (result == null) errorCode = TrackLookup.ERROR_BAD_HTML;
		return result;
	}

	@Override
	protected void onPostExecute(TrackLookupResult result) {
		if (result == null) {
			callback.onError(url, errorCode);
			result = TrackLookupResult.empty();
		}
		callback.onLoaded(result);
	}

	// GET scheme://host:port/7.html of the stream URL
	private static String fetch(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		// SHOUTcast answers clients that do not look like a browser with the audio stream itself
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			in.close();
			return out.toString("UTF-8");
		}
		finally {
			connection.disconnect();
		}
	}

	// "<body>12,1,40,100,9,128,Artist - Song, live</body>" -> those values; null for any other page
	static TrackLookupResult parse(String html) {
		Matcher body = BODY.matcher(html);
		if (!body.find()) return null;
		// At most seven parts, so commas in the title stay in it
		String[] values = body.group(1).split(",", 7);
		if (values.length < 7) return null;
		try {
			return new TrackLookupResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
		}
		catch (NumberFormatException e) {
			return null;
		}
	}
}

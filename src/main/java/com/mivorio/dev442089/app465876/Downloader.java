package com.mivorio.dev442089.app465876;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file with one HTTP GET.
 */
public class Downloader {
	public interface DownloadListener {
		/**
		 * Called after each full buffer and once at the end with the bytes read so far. Returning
		 * true cancels the download.
		 */
		boolean onProgress(long bytes);

		/**
		 * The response's content length, -1 when the server did not send one.
		 */
		void setTotalBytes(long total);

		int getBufferSize();
	}

	/**
	 * Sends acceptHeader as Accept and fails with an IOException on a status other than 200 or on a
	 * content type listed in unacceptableMimeTypes. The body goes to target + ".tmp", which is
	 * renamed to target when complete and deleted when the listener cancels.
	 */
	public static void download(String uri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
			}
			listener.setTotalBytes(connection.getContentLength());

			File temp = new File(target.getPath() + ".tmp");
			boolean cancelled = false;
			long bytes = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[listener.getBufferSize()];
				int filled = 0;
				int count;
				// Progress is reported each time the buffer is full
				while (!cancelled && (count = in.read(buffer, filled, buffer.length - filled)) >= 0) {
					filled += count;
					if (filled == buffer.length) {
						out.write(buffer, 0, filled);
						bytes += filled;
						filled = 0;
						cancelled = listener.onProgress(bytes);
					}
				}
				out.write(buffer, 0, filled);
				bytes += filled;
			} finally {
				in.close();
				out.close();
			}
			if (cancelled || listener.onProgress(bytes)) {
				temp.delete();
				return;
			}
			if (!temp.renameTo(target)) throw new IOException("Unable to rename " + temp + " to " + target);
		} finally {
			connection.disconnect();
		}
	}
}

/*
 * Downloads one URI to a local file on a worker thread per request and reports the outcome as
 * broadcasts. onStartCommand runs on the main thread, while each download runs on its own thread.
 * The two share the running count, guarded by the service's monitor, and the synchronized
 * cancelled set. A CANCEL only marks the URI. The copy loop in fetch picks up that mark between
 * writes, deletes the partial file and broadcasts CANCELLED.
 */
package seven.saudiarabia.music.sh;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, each download on a thread of its own, and reports through the
 * FileDownloader broadcasts. A CANCEL for a URI is taken at once and stops its running download.
 * The service stops itself once no download is running.
 */
public class FileDownloader extends Service {

	/**
	 * URIs with a pending CANCEL. The main thread adds to it and download threads remove from it,
	 * so the set is synchronized.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * The number of downloads still on their threads. It is read and changed only inside
	 * synchronized (this).
	 */
	private int running;

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		final String fromUri = intent.getStringExtra("seven.saudiarabia.music.sh.extra.FROM_URI");

		synchronized (this) {

			if ("seven.saudiarabia.music.sh.FileDownloader.action.CANCEL".equals(intent.getAction())) {
				cancelled.add(fromUri);
				// A CANCEL is a start command too. If no download is running, the service stops
				// here at once.
				stopIfIdle();
				return START_NOT_STICKY;
			}

			// A CANCEL that came while this URI was not downloading does not stop its next download
			cancelled.remove(fromUri);
			// The count goes up before the thread starts. A stopIfIdle from another thread in
			// between therefore cannot stop the service under this download.
			running++;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				download(intent, fromUri);

				synchronized (FileDownloader.this) {
					running--;
					// The decrement and the idle check share the lock. Of two downloads that
					// finish together, only the one that takes the count to 0 stops the service.
					stopIfIdle();
				}
			}
		}).start();

		return START_NOT_STICKY;
	}

	/**
	 * Callers hold the monitor, so running cannot change between the check and stopSelf.
	 */
	private void stopIfIdle() {

		if (running == 0) {
			stopSelf();
		}
	}

	private void download(Intent intent, String fromUri) {

		final String toPath = intent.getStringExtra("seven.saudiarabia.music.sh.extra.TO_PATH");
		final File file = new File(toPath);

		// Without OVERWRITE, a file already at TO_PATH is kept and reported as downloaded
		if ((intent.getBooleanExtra("seven.saudiarabia.music.sh.extra.OVERWRITE", false) || !file.exists())
				&& !fetch(intent, fromUri, file)) {
			return;
		}

		// AUTOPLAY is copied from the request, so the receiver can pass it on with DOWNLOADED.
		final Intent result = result("seven.saudiarabia.music.sh.FileDownloader.broadcast.DOWNLOADED", fromUri);
		result.putExtra("seven.saudiarabia.music.sh.extra.TO_PATH", toPath);
		result.putExtra("seven.saudiarabia.music.sh.extra.AUTOPLAY", intent.getBooleanExtra("seven.saudiarabia.music.sh.extra.AUTOPLAY", false));

		sendBroadcast(result);
	}

	/**
	 * Writes the body to the file, or broadcasts ERROR or CANCELLED, leaves no file and returns
	 * false.
	 */
	private boolean fetch(Intent intent, String fromUri, File file) {

		HttpURLConnection connection = null;
		String errorMessage;

		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			// The Accept value comes from the request extra.
			connection.setRequestProperty("Accept", intent.getStringExtra("seven.saudiarabia.music.sh.extra.ACCEPT_HEADER"));

			final int responseCode = connection.getResponseCode();
			final String contentType = connection.getContentType();
			final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("seven.saudiarabia.music.sh.extra.UNACCEPTABLE_MIME_TYPES");

			// Any status from 400 up is an error, for example a 404 gives "HTTP 404 Not Found".
			if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
				errorMessage = "HTTP " + responseCode + " " + connection.getResponseMessage();
			}
			else if (contentType != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				errorMessage = "Unacceptable content type " + contentType;
			}
			else {
				// DOWNLOADING is sent only after the status and type checks pass. A rejected URI
				// therefore goes straight to ERROR.
				final Intent downloading = result("seven.saudiarabia.music.sh.FileDownloader.broadcast.DOWNLOADING", fromUri);
				downloading.putExtra("seven.saudiarabia.music.sh.extra.TO_PATH", file.getPath());
				sendBroadcast(downloading);

				boolean wasCancelled = false;

				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					final byte[] buffer = new byte[8192];

					// The cancel mark is checked once per buffer of up to 8192 bytes. remove also
					// clears the mark, so a cancel stops one download only.
					for (int count; !wasCancelled && (count = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, count);
						wasCancelled = cancelled.remove(fromUri);
					}
				}

				if (!wasCancelled) {
					return true;
				}

				// The file is deleted after the streams have closed.
				file.delete();
				sendBroadcast(result("seven.saudiarabia.music.sh.FileDownloader.broadcast.CANCELLED", fromUri));
				return false;
			}
		}
		catch (IOException e) {
			// An IOException can hit midway through the copy, so any partial file is removed
			// before ERROR.
			file.delete();
			errorMessage = e.toString();
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		// Both rejection branches and the IOException path reach here, each with its own message.
		final Intent error = result("seven.saudiarabia.music.sh.FileDownloader.broadcast.ERROR", fromUri);
		error.putExtra("seven.saudiarabia.music.sh.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(error);
		return false;
	}

	private Intent result(String action, String fromUri) {

		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.saudiarabia.music.sh.extra.FROM_URI", fromUri);
		return intent;
	}
}

package seven.saudiarabia.music.sh;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's private file named by FILENAME back into an AudioCacheMap, and broadcasts
 * LOADED with the map in AUDIO_CACHE, or ERROR when the file is missing or cannot be read.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {

		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		final String fileName = intent.getStringExtra("seven.saudiarabia.music.sh.extra.FILENAME");

		final Intent result = new Intent("seven.saudiarabia.music.sh.AudioCacheLoader.broadcast.LOADED");
		final Parcel parcel = Parcel.obtain();

		try (FileInputStream in = openFileInput(fileName)) {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];

			for (int count; (count = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, count);
			}

			parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
			parcel.setDataPosition(0);

			result.putExtra("seven.saudiarabia.music.sh.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
		}
		catch (IOException | RuntimeException e) {
			// A file that is not a parcelled cache fails here too
			result.setAction("seven.saudiarabia.music.sh.AudioCacheLoader.broadcast.ERROR");
		}
		finally {
			parcel.recycle();
		}

		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("seven.saudiarabia.music.sh.extra.FILENAME", fileName);

		sendBroadcast(result);
	}
}

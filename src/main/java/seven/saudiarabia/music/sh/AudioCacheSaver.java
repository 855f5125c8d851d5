/*
 * Turns an AudioCacheMap back into bytes so that AudioCacheLoader can read it: the map is written
 * into a Parcel and the marshalled bytes fill the private file.
 */
package seven.saudiarabia.music.sh;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE extra, as its Parcel, to the app's private file named by FILENAME, and
 * broadcasts SAVED or ERROR with that name.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {

		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		final AudioCacheMap cache = intent.getParcelableExtra("seven.saudiarabia.music.sh.extra.AUDIO_CACHE");
		final String fileName = intent.getStringExtra("seven.saudiarabia.music.sh.extra.FILENAME");

		final Intent result = new Intent("seven.saudiarabia.music.sh.AudioCacheSaver.broadcast.SAVED");
		final Parcel parcel = Parcel.obtain();

		// MODE_PRIVATE replaces any earlier contents of the file, so each save holds exactly one
		// cache.
		try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
			cache.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
		}
		catch (IOException | IllegalArgumentException e) {
			result.setAction("seven.saudiarabia.music.sh.AudioCacheSaver.broadcast.ERROR");
		}
		finally {
			parcel.recycle();
		}

		result.addCategory(Intent.CATEGORY_DEFAULT);
		// FILENAME goes out with both SAVED and ERROR, because AudioCacheSaverReceiver matches it
		// against saveFileName and ignores a result that lacks it.
		result.putExtra("seven.saudiarabia.music.sh.extra.FILENAME", fileName);

		sendBroadcast(result);
	}
}

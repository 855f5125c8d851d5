/*
 * Reports external storage as available only in the mounted state.
 */
package seven.saudiarabia.music.sh;

import android.os.Environment;

public class StorageUtils {

	public static boolean isStorageAvailable() {

		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}

package seven.saudiarabia.music.sh;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class AudioCacheBinder extends Binder {

	private final AudioCacheService service;

	public AudioCacheBinder(AudioCacheService service) {

		this.service = service;
	}

	public AudioCacheService getService() {

		return service;
	}
}

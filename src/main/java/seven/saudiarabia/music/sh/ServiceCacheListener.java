package seven.saudiarabia.music.sh;

/**
 * Sends each status change of the service's cache as a STATUS_CHANGE broadcast, and passes it on
 * to the listener that a client set on the service.
 */
public class ServiceCacheListener implements CacheListener {

	final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {

		this.service = service;
	}

	@Override
	public void onStatusChange(String uri, CacheStatus status) {

		service.broadcastStatusChange(uri, status);

		if (service.cacheListener != null) {
			service.cacheListener.onStatusChange(uri, status);
		}
	}
}

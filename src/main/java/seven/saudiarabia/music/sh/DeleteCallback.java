package seven.saudiarabia.music.sh;

/**
 * Takes the outcome of a FileDeleteTask for a cache entry's file.
 */
public class DeleteCallback {

	private final AudioCacheService service;
	private final String fromUri;
	private final String path;

	public DeleteCallback(AudioCacheService service, String fromUri, String path) {

		this.service = service;
		this.fromUri = fromUri;
		this.path = path;
	}

	/**
	 * A deleted file leaves its entry not playable and READY, as deleteCache does for a file that
	 * is already gone.
	 */
	void onDeleted(boolean deleted) {

		if (!deleted) {
			service.broadcastErrorMessage(path, "Could not delete " + path);
			return;
		}

		service.setPlayable(fromUri, false);
		service.setStatus(fromUri, CacheStatus.READY);

		service.broadcastDeleted(fromUri, path);
	}
}

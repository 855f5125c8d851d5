package seven.saudiarabia.music.sh;

/**
 * Told of each status change of a cache entry.
 */
public interface CacheListener {

	void onStatusChange(String uri, CacheStatus status);
}

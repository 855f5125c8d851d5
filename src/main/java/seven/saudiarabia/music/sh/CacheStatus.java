package seven.saudiarabia.music.sh;

/**
 * State of one cache entry. It travels in broadcasts as its name().
 */
public enum CacheStatus {
	NONE,
	READY,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR
}

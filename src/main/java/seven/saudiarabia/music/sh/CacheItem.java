package seven.saudiarabia.music.sh;

/**
 * One entry of the cache.
 */
public class CacheItem {

	public String filePath = "";
	public CacheStatus status = CacheStatus.NONE;
	public int progress;
	public boolean playable;

	/**
	 * What the cache answers for a URI that it does not hold.
	 */
	public static CacheItem empty() {

		return new CacheItem();
	}
}

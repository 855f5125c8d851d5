package seven.saudiarabia.music.sh;

/**
 * The audio cache: one entry per URI, with its file, status, progress and whether it is playable.
 */
public interface CacheStore {

	boolean contains(String uri);

	boolean isCached(String uri);

	CacheStatus getStatus(String uri);

	String getFilePath(String uri);

	CacheItem getItem(String uri);

	String getTitle(String uri);

	String getDirectory();

	String getTempPath(String uri);

	void setListener(CacheListener listener);

	void setStatus(String uri, CacheStatus status);

	void setProgress(String uri, int progress);

	void setPlayable(String uri, boolean playable);

	void setFilePath(String uri, String filePath);

	void setItemState(String uri, int progress, CacheStatus status);
}

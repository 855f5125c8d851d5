package seven.saudiarabia.music.sh;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache itself: an entry per URI. The setters create the entry of a URI they do not know yet.
 * It is parcelled with all its entries, and without its listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	private CacheListener listener;

	private CacheItem item(String uri) {

		CacheItem item = items.get(uri);

		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}

		return item;
	}

	private void statusChanged(String uri, CacheStatus status) {

		if (listener != null) {
			listener.onStatusChange(uri, status);
		}
	}

	@Override
	public boolean contains(String uri) {
		return items.containsKey(uri);
	}

	/**
	 * True for an entry whose download finished and was not deleted since.
	 */
	@Override
	public boolean isCached(String uri) {
		return getItem(uri).playable;
	}

	@Override
	public CacheStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	@Override
	public String getFilePath(String uri) {
		return getItem(uri).filePath;
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return (item != null ? item : CacheItem.empty());
	}

	/**
	 * The last segment of the URI's path.
	 */
	@Override
	public String getTitle(String uri) {
		String title = (contains(uri) ? Uri.parse(uri).getLastPathSegment() : null);
		return (title != null ? title : "");
	}

	/**
	 * The folder on external storage that holds the downloaded audio.
	 */
	@Override
	public String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "seven.saudiarabia.music.sh").getPath();
	}

	/**
	 * The file in getDirectory() that a download of the URI is written to, its name the encoded URI.
	 */
	@Override
	public String getTempPath(String uri) {
		return new File(getDirectory(), Uri.encode(uri)).getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setStatus(String uri, CacheStatus status) {
		item(uri).status = status;
		statusChanged(uri, status);
	}

	@Override
	public void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	@Override
	public void setPlayable(String uri, boolean playable) {
		item(uri).playable = playable;
	}

	@Override
	public void setFilePath(String uri, String filePath) {
		item(uri).filePath = filePath;
	}

	@Override
	public void setItemState(String uri, int progress, CacheStatus status) {
		item(uri).progress = progress;
		setStatus(uri, status);
	}

	//region - Parcelable

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(items.size());

		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.filePath);
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			dest.writeInt(item.playable ? 1 : 0);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(Parcel source) {

			AudioCacheMap map = new AudioCacheMap();

			for (int count = source.readInt(); count > 0; count--) {
				CacheItem item = map.item(source.readString());
				item.filePath = source.readString();
				item.status = CacheStatus.valueOf(source.readString());
				item.progress = source.readInt();
				item.playable = (source.readInt() != 0);
			}

			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	//endregion
}

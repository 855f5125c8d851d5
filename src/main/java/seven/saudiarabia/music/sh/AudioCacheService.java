/*
 * Runs as an Android service that owns an in-memory audio cache and coordinates the separate
 * services that download files and save or load the cache. Commands arrive through onStartCommand
 * or through direct calls from a binder. Each command starts a worker service with an explicit
 * intent. Three receivers, registered in onCreate, get the workers' result broadcasts. They update
 * package-visible fields here (cache, the saving and loading markers, loadedFileName, pendingLoad)
 * and call the broadcast helpers, which republish results under this service's own action names.
 * The CacheStore methods forward to the current cache. They fall back to neutral values once
 * onDestroy has set it to null.
 */
package seven.saudiarabia.music.sh;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

	private final Handler handler = new Handler();

	/**
	 * This is the store every pass-through delegates to. AudioCacheLoaderReceiver replaces it
	 * after a load, and onDestroy sets it to null.
	 */
	CacheStore cache = null;

	/**
	 * setListener stores a listener here rather than passing it on to cache.
	 */
	CacheListener cacheListener;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * saveFileName is the name of the save in flight, or "" when there is none. startSave refuses
	 * to start a second save under the same name, and the saver receiver accepts results only for
	 * this name.
	 */
	String saveFileName;
	boolean saving;
	/**
	 * loadFileName is the name of the load in flight, or "" when there is none. It plays the same
	 * role for startLoad and the loader receiver.
	 */
	String loadFileName;
	boolean loading;

	/**
	 * loadedFileName names the file the cache was last loaded from. It stays "" until a load
	 * succeeds.
	 */
	String loadedFileName = "";
	/**
	 * pendingLoad names a file to load once the current save finishes; "" means nothing is
	 * waiting.
	 */
	String pendingLoad = "";

	public AudioCacheService() {

		cache = new AudioCacheMap();
	}

	@Override
	public IBinder onBind(Intent intent) {

		return new AudioCacheBinder(this);
	}

	/**
	 * Returning true asks Android to call onRebind, not onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {

		return true;
	}

	@Override
	public void onCreate() {

		// The service always starts with a map of its own rather than the AudioCacheMap.EMPTY
		// instance.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

		cache.setListener(new ServiceCacheListener(this));

		// Each receiver is created and registered only while its field is null. onDestroy sets the
		// field back to null, so the service never registers the same receiver twice.
		if (downloaderReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("seven.saudiarabia.music.sh.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("seven.saudiarabia.music.sh.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("seven.saudiarabia.music.sh.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("seven.saudiarabia.music.sh.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver(this);

			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("seven.saudiarabia.music.sh.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("seven.saudiarabia.music.sh.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("seven.saudiarabia.music.sh.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver(this);

			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentFilter);
				// The save markers are reset together with the registration, so no save starts out
				// marked as running.
				this.saving = false;
				this.saveFileName = "";
			}
		}

		if (loaderReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("seven.saudiarabia.music.sh.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("seven.saudiarabia.music.sh.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("seven.saudiarabia.music.sh.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver(this);

			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentFilter);
				this.loading = false;
				this.loadFileName = "";
			}
		}
	}

	/**
	 * On API 33 (TIRAMISU) and later the receiver is registered with RECEIVER_NOT_EXPORTED, so
	 * broadcasts from other apps do not reach it. Earlier versions use the two-argument overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * The receivers are unregistered first, which clears saveFileName. That lets the final
	 * startSave of loadedFileName pass its duplicate check. The save is started while cache is
	 * still set, because cache is put into the intent. If nothing was ever loaded, loadedFileName
	 * is "" and no save starts. The outcome of this save is not observed here, because its
	 * receiver is already gone.
	 */
	@Override
	public void onDestroy() {

		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			this.saving = false;
			this.saveFileName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			this.loading = false;
			this.loadFileName = "";
		}

		startSave(loadedFileName);

		if (cache != null) {
			cache.setListener(null);
		}

		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();

		// START only brings the service up. START_NOT_STICKY means Android does not restart the
		// service on its own after the process is killed.
		if (action.equals("seven.saudiarabia.music.sh.AudioCache.action.START")) {
			return START_NOT_STICKY;
		}

		if (action.equals("seven.saudiarabia.music.sh.AudioCache.action.SAVE_CACHE")) {

			String fileName = intent.getStringExtra("seven.saudiarabia.music.sh.extra.FILENAME");

			// A missing or empty name falls back to the default cache file. The load branch below
			// does the same.
			if (fileName == null || fileName.length() == 0) {
				fileName = "seven.saudiarabia.music.sh_cache.dat";
			}

			startSave(fileName);
		}

		if (action.equals("seven.saudiarabia.music.sh.AudioCache.action.LOAD_CACHE")) {

			String fileName = intent.getStringExtra("seven.saudiarabia.music.sh.extra.FILENAME");

			if (fileName == null || fileName.length() == 0) {
				fileName = "seven.saudiarabia.music.sh_cache.dat";
			}

			startLoad(fileName);
		}

		if (action.equals("seven.saudiarabia.music.sh.AudioCache.action.SET_ITEM")) {

		}

		if (action.equals("seven.saudiarabia.music.sh.AudioCache.action.DOWNLOAD")) {

			final String uri = intent.getStringExtra("seven.saudiarabia.music.sh.extra.FROM_URI");
			// OVERWRITE becomes startDownload's reload flag, so true forces a fresh download even
			// when the file is cached.
			final boolean overWrite = intent.getBooleanExtra("seven.saudiarabia.music.sh.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra("seven.saudiarabia.music.sh.extra.AUTOPLAY", false);

			startDownload(uri, overWrite, autoPlay);
		}

		if (action.equals("seven.saudiarabia.music.sh.AudioCache.action.DELETE")) {

			final String uri = intent.getStringExtra("seven.saudiarabia.music.sh.extra.FROM_URI");

			deleteCache(uri);
		}

		return START_NOT_STICKY;
	}

	/**
	 * This refuses an empty name, a missing cache, or a name whose save is already in flight. The
	 * cache is put into the intent as an AudioCacheMap, so the cast fails with ClassCastException
	 * if cache is any other CacheStore.
	 */
	private void startSave(String fileName) {

		if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(this.saveFileName)) {
			return;
		}

		final Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("seven.saudiarabia.music.sh.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		intent.putExtra("seven.saudiarabia.music.sh.extra.FILENAME", fileName);

		this.saving = true;
		this.saveFileName = fileName;

		this.startService(intent);
	}

	/**
	 * The guard matches startSave's, but it does not check whether a save is running. queueLoad
	 * and the saver receiver handle ordering loads after saves.
	 */
	void startLoad(String fileName) {

		if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(this.loadFileName)) {
			return;
		}

		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("seven.saudiarabia.music.sh.extra.FILENAME", fileName);

		this.loading = true;
		this.loadFileName = fileName;

		this.startService(intent);

		if (fileName.equals(this.pendingLoad)) {
			pendingLoad = "";
		}
	}

	/**
	 * Example: with loadedFileName "a.dat", queueLoad("b.dat") sets pendingLoad to "b.dat" and
	 * saves "a.dat". When the saver reports a result for "a.dat", it calls startLoad("b.dat"). If
	 * nothing has been loaded, the file loads at once. Asking for the file that is already loaded
	 * just drops any pending request.
	 */
	public void queueLoad(String fileName) {

		if (fileName == null || fileName.length() <= 0) {
			return;
		}

		if (this.loadedFileName == null || this.loadedFileName.length() == 0) {
			startLoad(fileName);
			return;
		}

		if (!fileName.equals(this.loadedFileName)) {

			// Save the current cache first; the pending file is loaded once saving ends
			this.pendingLoad = fileName;

			startSave(this.loadedFileName);
		}
		else {
			this.pendingLoad = "";
		}
	}

	/**
	 * Returns true when the file is announced as already cached or a download has been started.
	 * Returns false for a missing cache, an empty uri, or unavailable storage. When reload is
	 * false but the recorded file no longer exists, control falls through to a fresh download.
	 */
	public boolean startDownload(String uri, boolean reload, boolean autoPlay) {

		if (this.cache == null || uri == null || uri.length() <= 0) {
			return false;
		}

		if (!reload && this.isCached(uri)) {

			String filePath = this.getFilePath(uri);

			File f = new File(filePath);

			if (f.exists()) {
				this.setStatus(uri, CacheStatus.READY);

				final Intent intent = new Intent();

				intent.setAction("seven.saudiarabia.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra("seven.saudiarabia.music.sh.extra.FROM_URI", uri);
				intent.putExtra("seven.saudiarabia.music.sh.extra.TO_PATH", filePath);
				intent.putExtra("seven.saudiarabia.music.sh.extra.AUTOPLAY", autoPlay);

				sendBroadcast(intent);
				return true;
			}
		}

		if (!StorageUtils.isStorageAvailable()) {
			return false;
		}

		// The item is marked QUEUED before the downloader starts; cancelDownload checks this
		// status.
		this.setStatus(uri, CacheStatus.QUEUED);

		new File(this.getDirectory()).mkdirs();

		// The temporary path is recorded as the item's file path, and TO_PATH is read back from
		// the cache below. The downloader therefore writes to whatever path the cache stores.
		final String filePath = this.getTempPath(uri);

		this.setFilePath(uri, filePath);

		final Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("seven.saudiarabia.music.sh.extra.FROM_URI", uri);
		intent.putExtra("seven.saudiarabia.music.sh.extra.TO_PATH", this.getFilePath(uri));
		intent.putExtra("seven.saudiarabia.music.sh.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("seven.saudiarabia.music.sh.extra.AUTOPLAY", autoPlay);
		intent.putExtra("seven.saudiarabia.music.sh.extra.OVERWRITE", false);

		// Responses of these MIME types are rejected
		final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("seven.saudiarabia.music.sh.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

		this.startService(intent);

		return true;
	}

	/**
	 * Every broadcast helper sends an implicit intent in CATEGORY_DEFAULT under an AudioCache
	 * action, carrying the names and paths it was given as extras.
	 */
	void broadcastDownloading(String fromUri, String toPath) {

		final Intent intent = new Intent();

		intent.setAction("seven.saudiarabia.music.sh.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("seven.saudiarabia.music.sh.extra.FROM_URI", fromUri);
		intent.putExtra("seven.saudiarabia.music.sh.extra.TO_PATH", toPath);

		sendBroadcast(intent);
	}

	void broadcastStatusChange(String file, CacheStatus status) {

		final Intent intent = new Intent();

		intent.setAction("seven.saudiarabia.music.sh.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("seven.saudiarabia.music.sh.extra.STATUS", status.name());
		intent.putExtra("seven.saudiarabia.music.sh.extra.FILE", file);

		sendBroadcast(intent);
	}

	void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {

		final Intent intent = new Intent();

		intent.setAction("seven.saudiarabia.music.sh.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("seven.saudiarabia.music.sh.extra.FROM_URI", fromUri);
		intent.putExtra("seven.saudiarabia.music.sh.extra.TO_PATH", toPath);
		intent.putExtra("seven.saudiarabia.music.sh.extra.AUTOPLAY", autoPlay);

		sendBroadcast(intent);
	}

	/**
	 * FILE is sent as "" so receivers reading it get an empty string rather than null.
	 */
	void broadcastError() {

		final Intent intent = new Intent();

		intent.setAction("seven.saudiarabia.music.sh.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("seven.saudiarabia.music.sh.extra.FILE", "");

		sendBroadcast(intent);
	}

	/**
	 * Whatever string is passed goes under the FILE extra; no ERROR_MESSAGE extra is added.
	 */
	void broadcastErrorFile(String file) {

		final Intent intent = new Intent();

		intent.setAction("seven.saudiarabia.music.sh.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("seven.saudiarabia.music.sh.extra.FILE", file);

		sendBroadcast(intent);
	}

	void broadcastErrorMessage(String file, String errorMessage) {

		final Intent intent = new Intent();

		intent.setAction("seven.saudiarabia.music.sh.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("seven.saudiarabia.music.sh.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("seven.saudiarabia.music.sh.extra.FILE", file);

		sendBroadcast(intent);
	}

	void broadcastSaved(String fileName) {

		final Intent intent = new Intent();

		intent.setAction("seven.saudiarabia.music.sh.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("seven.saudiarabia.music.sh.extra.FILENAME", fileName);

		sendBroadcast(intent);
	}

	void broadcastCancelled(String fileName) {

		final Intent intent = new Intent();

		intent.setAction("seven.saudiarabia.music.sh.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("seven.saudiarabia.music.sh.extra.FILENAME", fileName);

		sendBroadcast(intent);
	}

	void broadcastLoaded(String fileName) {

		final Intent intent = new Intent();

		intent.setAction("seven.saudiarabia.music.sh.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("seven.saudiarabia.music.sh.extra.FILENAME", fileName);

		sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String path) {

		final Intent intent = new Intent();

		intent.setAction("seven.saudiarabia.music.sh.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("seven.saudiarabia.music.sh.extra.FROM_URI", fromUri);
		intent.putExtra("seven.saudiarabia.music.sh.extra.TO_PATH", path);

		sendBroadcast(intent);
	}

	/**
	 * Only a DOWNLOADING item sends a CANCEL request to FileDownloader. Any other status does
	 * nothing. The downloader's CANCELLED broadcast later sets the status, through
	 * FileDownloaderReceiver.
	 */
	public void cancelDownload(String fromUri) {

		if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
			return;
		}

		CacheStatus status = this.getStatus(fromUri);

		if (status == CacheStatus.QUEUED) {
			// Queued downloads are left as they are
		}
		else if (status == CacheStatus.DOWNLOADING) {

			final Intent intent = new Intent("seven.saudiarabia.music.sh.FileDownloader.action.CANCEL");
			intent.setClass(this, FileDownloader.class);
			intent.putExtra("seven.saudiarabia.music.sh.extra.FROM_URI", fromUri);

			this.startService(intent);
		}
	}

	/**
	 * Returns false when there is no cache, the uri is empty, storage is unavailable, or the uri
	 * is not cached. Otherwise it returns true, including when no path is recorded. An existing
	 * file is deleted by FileDeleteTask, which reports back through DeleteCallback. If the file is
	 * already gone, the entry is updated at once.
	 */
	public boolean deleteCache(String fromUri) {

		if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}

		if (!StorageUtils.isStorageAvailable()) {
			return false;
		}

		if (!this.isCached(fromUri)) {
			return false;
		}

		final String path = this.getFilePath(fromUri);

		if (path == null || path.length() <= 0) {
			return true;
		}

		final File f = new File(path);

		if (f.exists()) {

			final FileDeleteTask deleteTask = new FileDeleteTask(new DeleteCallback(this, fromUri, path));
			deleteTask.execute(path);
		}
		else {

			this.setPlayable(fromUri, false);

			this.setStatus(fromUri, CacheStatus.READY);
		}

		return true;
	}

	//region - Pass Through

	@Override
	public boolean contains(String uri) {
		// Each getter checks for a null cache, which is the case after onDestroy. It then returns
		// false, NONE, "" or CacheItem.empty(), so callers need no null check.
		return (this.cache != null ? this.cache.contains(uri) : false);
	}

	@Override
	public boolean isCached(String uri) {
		return (this.cache != null ? this.cache.isCached(uri) : false);
	}

	@Override
	public CacheStatus getStatus(String uri) {
		return (this.cache != null ? this.cache.getStatus(uri) : CacheStatus.NONE);
	}

	@Override
	public String getFilePath(String uri) {
		return (this.cache != null ? this.cache.getFilePath(uri) : "");
	}

	@Override
	public CacheItem getItem(String uri) {
		return (this.cache != null ? this.cache.getItem(uri) : CacheItem.empty());
	}

	@Override
	public String getTitle(String uri) {
		return (this.cache != null ? this.cache.getTitle(uri) : "");
	}

	@Override
	public String getDirectory() {
		return (this.cache != null ? this.cache.getDirectory() : "");
	}

	@Override
	public String getTempPath(String uri) {
		return (this.cache != null ? this.cache.getTempPath(uri) : "");
	}

	@Override
	public void setListener(CacheListener listener) {
		// This stores the listener on the service itself; the cache keeps the listener set in
		// onCreate.
		this.cacheListener = listener;
	}

	@Override
	public void setStatus(String uri, CacheStatus status) {
		// Setters silently drop the write when there is no cache.
		if (this.cache != null) {
			this.cache.setStatus(uri, status);
		}
	}

	@Override
	public void setProgress(String uri, int progress) {
		if (this.cache != null) {
			this.cache.setProgress(uri, progress);
		}
	}

	@Override
	public void setPlayable(String uri, boolean playable) {

		if (this.cache != null) {
			this.cache.setPlayable(uri, playable);
		}
	}

	@Override
	public void setFilePath(String uri, String filePath) {
		if (this.cache != null) {
			this.cache.setFilePath(uri, filePath);
		}
	}

	@Override
	public void setItemState(String uri, int progress, CacheStatus status) {
		if (this.cache != null) {
			this.cache.setItemState(uri, progress, status);
		}
	}

	//endregion

}

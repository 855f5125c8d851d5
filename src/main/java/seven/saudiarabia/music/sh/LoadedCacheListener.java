package seven.saudiarabia.music.sh;

/**
 * The listener of a cache that the loader brought back, reporting through the receiver's service.
 */
public class LoadedCacheListener extends ServiceCacheListener {

	public LoadedCacheListener(AudioCacheLoaderReceiver receiver) {

		super(receiver.service);
	}
}

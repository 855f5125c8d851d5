/*
 * Applies the cache loader's result broadcasts to the shared AudioCacheService state. A result is
 * acted on only when its FILENAME extra matches the service's loadFileName, so a result for a load
 * that is no longer current is ignored. On LOADED it swaps in the cache carried by the intent,
 * clears a matching pendingLoad, attaches a listener and relays the result. CANCELLED and ERROR
 * only relay the result. Each accepted result ends by clearing loading and loadFileName, so
 * startLoad no longer refuses that name as a duplicate.
 */
package seven.saudiarabia.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheLoaderReceiver(AudioCacheService service) {

        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();

        if ("seven.saudiarabia.music.sh.AudioCacheLoader.broadcast.LOADED".equals(action)) {

            final String loadedFile = intent.getStringExtra("seven.saudiarabia.music.sh.extra.FILENAME");

            // A null name, or a name other than the load in flight (for example "a.dat" arriving
            // while loadFileName is "b.dat"), leaves all service state untouched.
            if (loadedFile == null || !loadedFile.equals(this.service.loadFileName)) {
                return;
            }

            // loadedFileName records whose contents the cache now holds; queueLoad and onDestroy
            // use it to decide what to save.
            this.service.loadedFileName = loadedFile;

            this.service.cache = intent.getParcelableExtra("seven.saudiarabia.music.sh.extra.AUDIO_CACHE");

            if (loadedFile.equals(this.service.pendingLoad)) {
                this.service.pendingLoad = "";
            }

            // The listener set in onCreate was attached to the previous cache object, so the
            // replacement needs one of its own.
            this.service.cache.setListener(new LoadedCacheListener(this));

            this.service.broadcastLoaded(loadedFile);

            // The in-flight markers are reset only after the broadcast has gone out.
            this.service.loading = false;
            this.service.loadFileName = "";
        }

        if ("seven.saudiarabia.music.sh.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

            String loadedFile = intent.getStringExtra("seven.saudiarabia.music.sh.extra.FILENAME");

            if (loadedFile == null || !loadedFile.equals(this.service.loadFileName)) {
                return;
            }

            this.service.broadcastCancelled(loadedFile);

            this.service.loading = false;
            this.service.loadFileName = "";
        }

        if ("seven.saudiarabia.music.sh.AudioCacheLoader.broadcast.ERROR".equals(action)) {

            String loadedFile = intent.getStringExtra("seven.saudiarabia.music.sh.extra.FILENAME");

            if (loadedFile == null || !loadedFile.equals(this.service.loadFileName)) {
                return;
            }

            this.service.broadcastError();

            this.service.loading = false;
            this.service.loadFileName = "";
        }
    }
}

/*
 * Turns the file downloader's broadcasts into status changes on the service's cache and relays
 * them as AudioCache broadcasts. Each branch first drops a uri that is missing, empty or not held
 * in the cache. DOWNLOADING marks the item and relays it with its target path. DOWNLOADED marks
 * the item playable and downloaded, then relays it with the autoPlay flag. CANCELLED only changes
 * the status. ERROR sets the status and sends an error broadcast.
 */
package seven.saudiarabia.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService service) {

        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();

        if ("seven.saudiarabia.music.sh.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

            String fromUri = intent.getStringExtra("seven.saudiarabia.music.sh.extra.FROM_URI");

            // The contains check ignores results for items no longer in the cache, for example
            // after a different cache was loaded.
            if (fromUri == null || fromUri.length() <= 0 || !this.service.cache.contains(fromUri)) {
                return;
            }

            String filePath = intent.getStringExtra("seven.saudiarabia.music.sh.extra.TO_PATH");

            this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);

            this.service.broadcastDownloading(fromUri, filePath);
        }

        // This chain starts a new if rather than continuing from DOWNLOADING. The action strings
        // differ, so at most one branch runs.
        if ("seven.saudiarabia.music.sh.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

            String fromUri = intent.getStringExtra("seven.saudiarabia.music.sh.extra.FROM_URI");

            if (fromUri == null || fromUri.length() <= 0 || !this.service.cache.contains(fromUri)) {
                return;
            }

            String filePath = intent.getStringExtra("seven.saudiarabia.music.sh.extra.TO_PATH");

            this.service.cache.setPlayable(fromUri, true);
            this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);

            final boolean autoPlay = intent.getBooleanExtra("seven.saudiarabia.music.sh.extra.AUTOPLAY", false);

            this.service.broadcastDownloaded(fromUri, filePath, autoPlay);
        }
        else if ("seven.saudiarabia.music.sh.FileDownloader.broadcast.CANCELLED".equals(action)) {

            String fromUri = intent.getStringExtra("seven.saudiarabia.music.sh.extra.FROM_URI");

            if (fromUri == null || fromUri.length() <= 0 || !this.service.cache.contains(fromUri)) {
                return;
            }

            // No AudioCache broadcast is sent here; only the status records the cancellation.
            this.service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
        }
        else if ("seven.saudiarabia.music.sh.FileDownloader.broadcast.ERROR".equals(action)) {

            String fromUri = intent.getStringExtra("seven.saudiarabia.music.sh.extra.FROM_URI");

            if (fromUri == null || fromUri.length() <= 0 || !this.service.cache.contains(fromUri)) {
                return;
            }

            this.service.cache.setStatus(fromUri, CacheStatus.ERROR);

            final String errorMessage = intent.getStringExtra("seven.saudiarabia.music.sh.extra.ERROR_MESSAGE");

            // A non-empty message goes to broadcastErrorFile, which places it in the FILE extra.
            // Otherwise a generic ERROR with an empty FILE is sent.
            if (errorMessage != null && errorMessage.length() > 0) {
                this.service.broadcastErrorFile(errorMessage);
            }
            else {
                this.service.broadcastError();
            }
        }
    }
}

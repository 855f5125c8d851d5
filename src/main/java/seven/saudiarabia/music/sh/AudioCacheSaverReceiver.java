/*
 * Applies the cache saver's result broadcasts to the shared AudioCacheService state, and starts
 * any load that was waiting on the save. A result counts only when its FILENAME extra equals the
 * service's saveFileName. SAVED, CANCELLED and ERROR are each relayed, after which saving and
 * saveFileName are reset. If pendingLoad is non-empty, startLoad runs on it. This completes the
 * save-then-load sequence begun by queueLoad, whatever the outcome of the save.
 */
package seven.saudiarabia.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public AudioCacheSaverReceiver(AudioCacheService service) {

		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();

		if ("seven.saudiarabia.music.sh.AudioCacheSaver.broadcast.SAVED".equals(action)) {

			String savedFile = intent.getStringExtra("seven.saudiarabia.music.sh.extra.FILENAME");

			// This ignores results for other names, so a late result cannot clear the state of a
			// newer save.
			if (savedFile == null || !savedFile.equals(this.service.saveFileName)) {
				return;
			}

			this.service.broadcastSaved(savedFile);

			// The save markers are cleared before the pending load starts, so the save is marked
			// finished first.
			this.service.saving = false;
			this.service.saveFileName = "";

			if (this.service.pendingLoad != null && this.service.pendingLoad.length() > 0) {
				this.service.startLoad(this.service.pendingLoad);
				// startLoad already clears pendingLoad when it starts that file. This also clears
				// it when startLoad returns early, for example when the same file is already
				// loading.
				this.service.pendingLoad = "";
			}
		}

		if ("seven.saudiarabia.music.sh.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

			String savedFile = intent.getStringExtra("seven.saudiarabia.music.sh.extra.FILENAME");

			if (savedFile == null || !savedFile.equals(this.service.saveFileName)) {
				return;
			}

			this.service.broadcastCancelled(savedFile);

			this.service.saving = false;
			this.service.saveFileName = "";

			if (this.service.pendingLoad != null && this.service.pendingLoad.length() > 0) {
				this.service.startLoad(this.service.pendingLoad);
				this.service.pendingLoad = "";
			}
		}

		if ("seven.saudiarabia.music.sh.AudioCacheSaver.broadcast.ERROR".equals(action)) {

			String savedFile = intent.getStringExtra("seven.saudiarabia.music.sh.extra.FILENAME");

			if (savedFile == null || !savedFile.equals(this.service.saveFileName)) {
				return;
			}

			this.service.broadcastError();

			this.service.saving = false;
			this.service.saveFileName = "";

			if (this.service.pendingLoad != null && this.service.pendingLoad.length() > 0) {
				this.service.startLoad(this.service.pendingLoad);
				this.service.pendingLoad = "";
			}
		}
	}
}

package seven.saudiarabia.music.sh;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start, with Robolectric as the phone: creates AudioCacheService with the START action, binds
 * it, asks it to download the URL given as -Durl=..., and prints each broadcast that the service
 * sends until the download ends. Not part of the default test run:
 * mvn test -Dtest=Start -Durl=http://127.0.0.1:8000/song.mp3
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private int printed;

	@Test
	public void start() throws Exception {

		final Host host = new Host();
		final AudioCacheService service = host.bind();

		service.startDownload(System.getProperty("url"), false, false);

		host.runUntil(() -> {
			final List<Intent> broadcasts = host.broadcasts();
			boolean ended = false;

			for (; printed < broadcasts.size(); printed++) {
				final Intent intent = broadcasts.get(printed);
				final String action = intent.getAction();

				if (action.startsWith("seven.saudiarabia.music.sh.AudioCache.broadcast.")) {
					System.out.println(action + " " + intent.getExtras());
					ended |= action.matches(".*\\.(DOWNLOADED|ERROR|ALREADY_IN_CACHE)");
				}
			}

			return ended;
		});
	}
}

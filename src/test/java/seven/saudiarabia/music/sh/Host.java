package seven.saudiarabia.music.sh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the phone's part under Robolectric, which starts no service by itself: external storage is
 * mounted, each intent given to startService goes to its service, one instance per service class,
 * and the main looper is idled so that broadcasts arrive.
 */
public class Host {

	final Application application = RuntimeEnvironment.getApplication();

	private final Map<String, Service> services = new HashMap<>();

	private int startId;

	public Host() {

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Hands the intent to its service, created on first use as Android does.
	 */
	public Service start(Intent intent) throws ClassNotFoundException {

		final String name = intent.getComponent().getClassName();
		Service service = services.get(name);

		if (service == null) {
			service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
			services.put(name, service);
		}

		service.onStartCommand(intent, 0, ++startId);
		return service;
	}

	/**
	 * Starts AudioCacheService with the START action and binds it.
	 */
	public AudioCacheService bind() throws ClassNotFoundException {

		final Intent intent = new Intent(application, AudioCacheService.class);
		intent.setAction("seven.saudiarabia.music.sh.AudioCache.action.START");

		return ((AudioCacheBinder) start(intent).onBind(intent)).getService();
	}

	/**
	 * Starts the services that the code asked for and delivers broadcasts until done holds, for 10
	 * seconds at most.
	 */
	public void runUntil(BooleanSupplier done) throws Exception {

		final long end = System.currentTimeMillis() + 10000;

		while (!done.getAsBoolean()) {

			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}

			Thread.sleep(10);

			for (Intent next; (next = shadowOf(application).getNextStartedService()) != null; ) {
				start(next);
			}

			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Every broadcast so far, in order. Robolectric's list is synchronized and the services' threads
	 * add to it, so it is copied, which takes its lock, rather than iterated.
	 */
	public List<Intent> broadcasts() {

		return new ArrayList<>(shadowOf(application).getBroadcastIntents());
	}

	/**
	 * The broadcasts of AudioCacheService so far, in order, whose action ends with the given word.
	 */
	public List<Intent> sent(String action) {

		final List<Intent> sent = new ArrayList<>();

		for (Intent intent : broadcasts()) {
			if (intent.getAction().equals("seven.saudiarabia.music.sh.AudioCache.broadcast." + action)) {
				sent.add(intent);
			}
		}

		return sent;
	}
}

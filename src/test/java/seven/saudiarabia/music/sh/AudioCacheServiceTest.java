/*
 * Runs AudioCacheService under Robolectric against a local HTTP server that serves fixed test
 * bodies. Each test drives the service through Host: bind to get the service, start to send an
 * action, and runUntil to wait on a condition over the recorded broadcasts. sent and broadcasts
 * read those records. The helpers download and run count broadcasts before they start an action,
 * so every wait looks for a new result rather than an earlier one.
 */
package seven.saudiarabia.music.sh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * The body is 20000 bytes, more than the 8192-byte copy buffers, so the copy loops run three
	 * times: 8192, 8192 and 3616.
	 */
	private static final byte[] AUDIO = new byte[20000];

	static {
		// The fixed seed gives the same bytes on every run.
		new Random(1).nextBytes(AUDIO);
	}

	private HttpServer server;
	private String base;

	private final Host host = new Host();

	@Before
	public void serve() throws IOException {

		// Port 0 lets the system choose a free port, which base then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> respond(exchange, "audio/mpeg", AUDIO, 1));
		server.createContext("/other.mp3", exchange -> respond(exchange, "audio/mpeg", AUDIO, 1));
		server.createContext("/page.html", exchange -> respond(exchange, "text/html; charset=utf-8", "<html></html>".getBytes(), 1));
		// 100 bytes every 50 ms, for 5 seconds at most
		server.createContext("/slow.mp3", exchange -> respond(exchange, "audio/mpeg", new byte[100], 100));
		// A thread pool keeps a slow response from blocking the other contexts.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();

		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private static void respond(HttpExchange exchange, String type, byte[] body, int times) throws IOException {

		exchange.getResponseHeaders().set("Content-Type", type);
		// Length 0 makes HttpServer use chunked encoding, which suits a body written in pieces.
		exchange.sendResponseHeaders(200, (times == 1 ? body.length : 0));

		try (OutputStream out = exchange.getResponseBody()) {
			for (int i = 0; i < times; i++) {
				out.write(body);
				out.flush();
				// Only multi-piece bodies pause between writes.
				if (times > 1) {
					Thread.sleep(50);
				}
			}
		}
		catch (IOException | InterruptedException e) {
			// The client went away
		}
	}

	@After
	public void stop() {

		server.stop(0);
	}

	/**
	 * The value may be null, which leaves the extra unset for the service.
	 */
	private Intent action(String action, String extra, String value) {

		final Intent intent = new Intent(host.application, AudioCacheService.class);
		intent.setAction("seven.saudiarabia.music.sh.AudioCache.action." + action);
		intent.putExtra("seven.saudiarabia.music.sh.extra." + extra, value);
		return intent;
	}

	/**
	 * The statuses keep the order in which they were broadcast.
	 */
	private List<String> statuses() {

		final List<String> statuses = new ArrayList<>();

		for (Intent intent : host.sent("STATUS_CHANGE")) {
			statuses.add(intent.getStringExtra("seven.saudiarabia.music.sh.extra.STATUS"));
		}

		return statuses;
	}

	private void download(String uri) throws Exception {

		// The count is taken first, so the wait needs a DOWNLOADED beyond those already sent.
		final int downloaded = host.sent("DOWNLOADED").size();

		host.start(action("DOWNLOAD", "FROM_URI", uri));
		host.runUntil(() -> host.sent("DOWNLOADED").size() > downloaded);
	}

	/**
	 * count is the total of result broadcasts to wait for, not new ones, so callers pass running
	 * totals.
	 */
	private void run(String action, String fileName, String result, int count) throws Exception {

		host.start(action(action, "FILENAME", fileName));
		host.runUntil(() -> host.sent(result).size() >= count);
	}

	@Test
	public void downloadFillsTheCacheOnceAndTellsTheListener() throws Exception {

		final AudioCacheService service = host.bind();
		final List<CacheStatus> heard = new ArrayList<>();
		service.setListener((uri, status) -> heard.add(status));

		final String uri = base + "song.mp3";
		download(uri);

		// The broadcasts and the client listener must both see the same three changes in this
		// order.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
		assertEquals(List.of(CacheStatus.QUEUED, CacheStatus.DOWNLOADING, CacheStatus.DOWNLOADED), heard);
		assertEquals(service.getFilePath(uri), host.sent("DOWNLOADED").get(0).getStringExtra("seven.saudiarabia.music.sh.extra.TO_PATH"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
		assertTrue(service.isCached(uri));

		// A repeat request for a cached URI gets ALREADY_IN_CACHE, does not download again and
		// leaves the entry READY.
		host.start(action("DOWNLOAD", "FROM_URI", uri));
		host.runUntil(() -> host.sent("ALREADY_IN_CACHE").size() == 1);

		assertEquals(1, host.sent("DOWNLOADED").size());
		assertEquals(CacheStatus.READY, service.getStatus(uri));
	}

	@Test
	public void rejectedDownloadsEndInErrorAndLeaveNoFile() throws Exception {

		final AudioCacheService service = host.bind();

		// These are the two ways to be refused: page.html by its content type, and missing.mp3 by
		// the 404 that HttpServer returns for a path with no context.
		for (String uri : new String[] {base + "page.html", base + "missing.mp3"}) {

			final int errors = host.sent("ERROR").size();

			assertTrue(service.startDownload(uri, false, false));
			host.runUntil(() -> host.sent("ERROR").size() > errors);

			assertEquals(CacheStatus.ERROR, service.getStatus(uri));
			assertFalse(new File(service.getFilePath(uri)).exists());
			assertFalse(service.isCached(uri));
		}

		// Neither URI passed the checks in fetch, so neither got a DOWNLOADING.
		assertEquals(0, host.sent("DOWNLOADING").size());
	}

	@Test
	public void cancelDownloadStopsTheRunningDownload() throws Exception {

		final AudioCacheService service = host.bind();
		final String uri = base + "slow.mp3";

		service.startDownload(uri, false, false);
		// The cancel waits until the download is running, because FileDownloader drops a cancel
		// mark when the same URI starts.
		host.runUntil(() -> service.getStatus(uri) == CacheStatus.DOWNLOADING);

		service.cancelDownload(uri);
		host.runUntil(() -> service.getStatus(uri) == CacheStatus.CANCELLED);

		assertFalse(new File(service.getFilePath(uri)).exists());
		assertFalse(service.isCached(uri));
	}

	@Test
	public void savedCacheLoadsIntoAFreshService() throws Exception {

		final AudioCacheService service = host.bind();
		final String song = base + "song.mp3";
		final String other = base + "other.mp3";
		download(song);
		download(other);

		// An empty FILENAME saves under the default name that the next line checks.
		host.start(action("SAVE_CACHE", "FILENAME", ""));
		host.runUntil(() -> host.sent("SAVED").size() == 1);
		assertEquals("seven.saudiarabia.music.sh_cache.dat", host.sent("SAVED").get(0).getStringExtra("seven.saudiarabia.music.sh.extra.FILENAME"));

		final Host phone = new Host();
		final AudioCacheService fresh = phone.bind();
		// A null FILENAME loads from the same default file.
		phone.start(action("LOAD_CACHE", "FILENAME", null));
		phone.runUntil(() -> phone.sent("LOADED").size() == 1);

		for (String uri : new String[] {song, other}) {
			assertEquals(CacheStatus.DOWNLOADED, fresh.getStatus(uri));
			assertEquals(service.getFilePath(uri), fresh.getFilePath(uri));
			assertTrue(fresh.isCached(uri));
		}

		// The loaded cache reports its changes too
		final int changes = phone.sent("STATUS_CHANGE").size();
		// The loaded cache must report this change, which shows the loader receiver set its
		// listener.
		fresh.setStatus(song, CacheStatus.READY);
		phone.runUntil(() -> phone.sent("STATUS_CHANGE").size() > changes);
	}

	@Test
	public void loadOfAMissingFileIsAnError() throws Exception {

		host.bind();

		run("LOAD_CACHE", "missing.dat", "ERROR", 1);

		assertEquals(0, host.sent("LOADED").size());
	}

	@Test
	public void queueLoadSavesTheLoadedFileThenLoadsTheOther() throws Exception {

		final AudioCacheService service = host.bind();
		// The key need not be a URL, since setStatus creates the entry.
		service.setStatus("x", CacheStatus.READY);
		run("SAVE_CACHE", "first.dat", "SAVED", 1);
		service.setStatus("x", CacheStatus.ERROR);
		run("SAVE_CACHE", "second.dat", "SAVED", 2);
		// After this, first.dat holds READY for x, second.dat holds ERROR, and the loaded file is
		// first.dat.
		run("LOAD_CACHE", "first.dat", "LOADED", 1);

		service.setStatus("x", CacheStatus.QUEUED);
		// The QUEUED change exists only in memory. queueLoad must save it to first.dat, seen as
		// the third SAVED, before it loads second.dat.
		service.queueLoad("second.dat");
		host.runUntil(() -> host.sent("LOADED").size() == 2);

		assertEquals("first.dat", host.sent("SAVED").get(2).getStringExtra("seven.saudiarabia.music.sh.extra.FILENAME"));
		assertEquals("second.dat", host.sent("LOADED").get(1).getStringExtra("seven.saudiarabia.music.sh.extra.FILENAME"));
		assertEquals(CacheStatus.ERROR, service.getStatus("x"));

		// The first file was saved before the second was loaded
		run("LOAD_CACHE", "first.dat", "LOADED", 3);
		assertEquals(CacheStatus.QUEUED, service.getStatus("x"));
	}

	@Test
	public void destroySavesTheLoadedFile() throws Exception {

		final AudioCacheService service = host.bind();
		service.setStatus("x", CacheStatus.READY);
		run("SAVE_CACHE", "first.dat", "SAVED", 1);
		run("LOAD_CACHE", "first.dat", "LOADED", 1);

		service.setStatus("x", CacheStatus.ERROR);
		final File file = host.application.getFileStreamPath("first.dat");
		final byte[] before = Files.readAllBytes(file.toPath());
		// The wait counts the saver's own SAVED broadcasts: the earlier one plus the one that
		// destroy triggers makes 2.
		service.onDestroy();
		host.runUntil(() -> host.broadcasts().stream()
				.filter(intent -> intent.getAction().endsWith("AudioCacheSaver.broadcast.SAVED")).count() == 2);

		// The file now holds the ERROR state instead of the saved READY.
		assertNotEquals(new String(before), new String(Files.readAllBytes(file.toPath())));

		final Host phone = new Host();
		final AudioCacheService fresh = phone.bind();
		phone.start(action("LOAD_CACHE", "FILENAME", "first.dat"));
		phone.runUntil(() -> phone.sent("LOADED").size() == 2);
		assertEquals(CacheStatus.ERROR, fresh.getStatus("x"));
	}

	@Test
	public void deleteRemovesTheFileOfACachedEntryOnly() throws Exception {

		final AudioCacheService service = host.bind();
		final String uri = base + "song.mp3";
		download(uri);
		final String path = service.getFilePath(uri);

		host.start(action("DELETE", "FROM_URI", uri));
		host.runUntil(() -> host.sent("DELETED").size() == 1);

		final Intent deleted = host.sent("DELETED").get(0);
		assertEquals(uri, deleted.getStringExtra("seven.saudiarabia.music.sh.extra.FROM_URI"));
		assertEquals(path, deleted.getStringExtra("seven.saudiarabia.music.sh.extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertEquals(CacheStatus.READY, service.getStatus(uri));
		assertFalse(service.getItem(uri).playable);
		assertFalse(service.isCached(uri));

		final int sent = host.broadcasts().size();
		// Both calls fail, one for an unknown URI and one for an entry whose file is already
		// deleted. The check below shows that neither sends a broadcast.
		assertFalse(service.deleteCache(base + "other.mp3"));
		assertFalse(service.deleteCache(uri));
		// This lets any queued work run once before the count is compared.
		host.runUntil(() -> true);
		assertEquals(sent, host.broadcasts().size());
		// A failed delete must not create an entry for the unknown URI.
		assertFalse(service.contains(base + "other.mp3"));
	}

	@Test
	public void mapReadsUnknownUrisAsEmptyAndNamesOneFilePerUri() {

		final AudioCacheMap map = new AudioCacheMap();
		final String uri = base + "a/song.mp3";

		assertFalse(map.contains(uri));
		assertFalse(map.isCached(uri));
		assertEquals(CacheStatus.NONE, map.getStatus(uri));
		assertEquals("", map.getFilePath(uri));
		assertEquals("", map.getTitle(uri));

		map.setPlayable(uri, true);
		assertTrue(map.isCached(uri));
		assertEquals("song.mp3", map.getTitle(uri));
		assertEquals(new File(map.getDirectory()), new File(map.getTempPath(uri)).getParentFile());
		// The whole URI is encoded into the name, so two URIs that end in the same segment still
		// get different files.
		assertNotEquals(map.getTempPath(uri), map.getTempPath(base + "b/song.mp3"));
	}
}

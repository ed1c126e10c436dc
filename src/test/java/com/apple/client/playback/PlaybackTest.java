/*
 * Replays a two-step recording, written into a temp directory, against one JDK HttpServer that all
 * tests share. Playback runs in process through Playback.main or new Playback(table).run(), or in
 * child JVMs started by _PlaybackSpawner. The server records each URI with its Cookie header in
 * _seen. It answers the /wa/default step with a session ID header and a JSESSIONID cookie, and
 * pads every other answer to exactly 100 bytes, matching the recorded
 * x-webobjects-unwildcarded-content-length. A separate /one context fails only its first call. A
 * raw ServerSocket plays the manager to catch a posted failure report.
 */
package com.apple.client.playback;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Playback and _PlaybackSpawner replaying a two-step recorded session against a local server.
class PlaybackTest {
	/**
	 * The start of every recorded request line; replay must keep or rewrite this prefix.
	 */
	static final String PREFIX = "GET /cgi-bin/WebObjects/Demo.woa/";
	static HttpServer _server;
	/**
	 * Written by the server's handler thread, so adds and clears lock on it.
	 */
	static List<String> _seen = new ArrayList<>();
	@TempDir Path _dir;
	/**
	 * _dir holds the recording files, rewritten by each recording call; _out holds the -fail
	 * directories.
	 */
	@TempDir Path _out;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 takes a free port, which args and the -u URL read back from getAddress().
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// -u: the first request to /one fails with a 500, the later ones answer 200 bytes
		int[] calls = {0};
		_server.createContext("/one", ex -> {
			byte[] body = new byte[200];
			// The body is 200 zero bytes whether the status is 500 or 200.
			ex.sendResponseHeaders(calls[0]++ == 0 ? 500 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		// The JDK server picks the longest matching context prefix, so /one requests never reach
		// this catch-all.
		_server.createContext("/", ex -> {
			String uri = ex.getRequestURI().toString();
			synchronized (_seen) { _seen.add(uri + " " + ex.getRequestHeaders().getFirst("Cookie")); }
			if (uri.endsWith("/wa/default")) {
				ex.getResponseHeaders().add("x-webobjects-session-id", "SESS42");
				ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=J1; Path=/");
			}
			// 100 bytes for every page
			byte[] body = String.format("%-100s", uri).getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		_server.start();
	}

	@AfterAll
	static void stopServer() { _server.stop(0); }

	static void write(Path dir, String name, String text) throws Exception {
		Files.write(dir.resolve(name), text.getBytes());
	}

	// 0000 opens the session with a direct action; 0001 is a component action of the recorded session.
	Path recording(int expectedSize1) throws Exception {
		// The recorded 100 bytes match the server's padded answer, so step 0 always passes.
		write(_dir, "0000-request", PREFIX + "wa/default HTTP/1.0\r\nHost: x\r\n\r\n");
		write(_dir, "0000-response", "HTTP/1.0 200 OK\r\nx-webobjects-unwildcarded-content-length: 100\r\n\r\nbody");
		// OLDSES is the recorded session ID, which replay has to replace with the SESS42 it was
		// just given.
		write(_dir, "0001-request", PREFIX + "wo/Main.wo/OLDSES/1.0 HTTP/1.0\r\n\r\n");
		write(_dir, "0001-response", "HTTP/1.0 200 OK\r\nx-webobjects-unwildcarded-content-length: " + expectedSize1 + "\r\n\r\nbody");
		return _dir;
	}

	String[] args(String... more) {
		List<String> a = new ArrayList<>(List.of("-r", _dir.toString(), "-h", "127.0.0.1", "-port", "" + _server.getAddress().getPort(), "-readTo", "10"));
		a.addAll(List.of(more));
		return a.toArray(new String[0]);
	}

	@Test
	void playbackReplaysTheSessionAndReportsEachRequest() throws Exception {
		recording(100);
		synchronized (_seen) { _seen.clear(); }
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Playback's report is captured from System.out; the finally block restores the real
		// stream even if main throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			Playback.main(args("-c", "4", "-quiet"));
		} finally {
			System.setOut(out);
		}
		String printed = buffer.toString();
		// With limit -1, split keeps trailing empty parts, so parts minus one is the number of
		// PASSED. markers.
		assertEquals(4, printed.split("PASSED\\.", -1).length - 1, printed);
		assertTrue(printed.contains("3: Request 1 - "), printed);
		assertTrue(printed.contains("Failed: 0 + Total: 4 ----"), printed);
		// the second request carries the session ID and servlet cookie of the first response
		assertEquals("/cgi-bin/WebObjects/Demo.woa/wo/Main.wo/SESS42/1.0 JSESSIONID=J1", _seen.get(1));
	}

	@Test
	void spawnerRunsEveryClientToTheEnd() throws Exception {
		recording(100);
		synchronized (_seen) { _seen.clear(); }
		// The child JVM uses the same java binary and classpath; 3 is _PlaybackSpawner's first
		// argument and Playback's options follow.
		List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").toString(),
			"-cp", System.getProperty("java.class.path"), _PlaybackSpawner.class.getName(), "3"));
		command.addAll(List.of(args("-c", "2", "-quiet")));
		Process spawner = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reading all output before waitFor drains the pipe, so a child that fills it cannot
		// block; redirectErrorStream folds stderr into it.
		String printed = new String(spawner.getInputStream().readAllBytes());
		assertTrue(spawner.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, spawner.exitValue(), printed);
		// One summary of 2 requests with no failures from each of the 3 clients.
		assertEquals(3, printed.split("Failed: 0 \\+ Total: 2 ----", -1).length - 1, printed);
		// 3 clients each replaying the 2 recorded requests give 6 requests seen.
		assertEquals(6, _seen.size());
	}

	// The 100-byte answer to step 1 passes within 5% of the recorded size and fails when it is
	// smaller or larger than that; -fail writes the failed response.
	@Test
	void responseSizeDecidesPassOrFail() throws Exception {
		// Pairs of recorded size and expected failures for the 100-byte answer: 5% of 104 is 5.2,
		// so a difference of 4 passes; 5% of 106 is 5.3 and 5% of 94 is 4.7, so a difference of 6
		// fails both.
		int[][] expectedAndFailed = {{100, 0}, {104, 0}, {106, 1}, {94, 1}};
		for (int[] c : expectedAndFailed) {
			recording(c[0]);
			// Each case gets its own failures directory, so an earlier case's file cannot answer
			// the exists check.
			Path failures = _out.resolve("failures" + c[0]);
			// The trailing "" gives -quiet a value; table reads its array in pairs and would
			// overrun an odd length.
			Playback playback = new Playback(table(args("-c", "2", "-fail", failures.toString(), "-quiet", "")));
			playback.run();
			assertEquals(c[1], playback._totalFailed, "recorded size " + c[0]);
			// Response_1_1 is the file that -fail writes for the failed response; it must exist
			// only when a failure was counted.
			assertEquals(c[1] == 1, Files.exists(failures.resolve("Response_1_1")));
		}
	}

	// A failed request counts once: the requests after it pass again.
	@Test
	void singleUrlCountsOnlyTheFailedRequest() throws Exception {
		// -c 3 calls /one three times, and only the first call gets the 500.
		Playback playback = new Playback(table(new String[] {"-u", "http://127.0.0.1:" + _server.getAddress().getPort() + "/one", "-c", "3", "-quiet", ""}));
		playback.run();
		assertEquals(1, playback._totalFailed);
	}

	// The report of a failed response reaches the manager whole, and its connection is closed.
	@Test
	void theFailureReportIsPostedAndItsConnectionClosed() throws Exception {
		// The socket takes the raw request bytes on a free port, and try-with-resources closes it.
		try (ServerSocket manager = new ServerSocket(0)) {
			// sendData can finish before accept, because the system queues the connection and
			// buffers the small request.
			new PlaybackClient("3", table(new String[] {"-quiet", ""}), null, null).sendData("http://127.0.0.1:" + manager.getLocalPort()
				+ "/cgi-bin/WebObjects/PlaybackManager.woa/wa/failedCallback?fileName=h_3", "a & b");
			Socket s = manager.accept();
			s.setSoTimeout(5000);
			// readAllBytes returns only once the client closes, which proves the close; the 5 s
			// timeout turns a connection left open into a failure instead of a hang; in the form
			// body a space becomes %20 and & becomes %26.
			assertTrue(new String(s.getInputStream().readAllBytes()).endsWith("\r\n\r\nfileName=h_3&failedResponse=a%20%26%20b"));
		}
	}

	/**
	 * Pairs arguments into a Hashtable: a repeated key keeps its last value, and an odd-length
	 * array throws on the last index.
	 */
	static java.util.Hashtable table(String[] args) {
		java.util.Hashtable t = new java.util.Hashtable();
		for (int i = 0; i < args.length; i += 2)
			t.put(args[i], args[i + 1]);
		return t;
	}
}

/*
 * Checks three things: how WOURL parses and rewrites the URL of a replayed request, how
 * HTTPResponse compares bodies under -w, and how a recording loads from a directory of numbered
 * request and response files or from a zip. Each test writes its files into its own temp
 * directory, with the response headers ending in a bare CR.
 */
package com.apple.client.playback;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// How a replayed request URL is rewritten, and which recordings load.
class RecordingRulesTest {
	@TempDir Path _dir;

	@Test
	void wourlRewritesSessionInstanceAndPrefix() throws Exception {
		WOURL component = new WOURL("/cgi-bin/WebObjects/Demo.woa/2/wo/Main.wo/OLD/3.0.1.2?x=1");
		// A null session ID leaves the URL text unchanged.
		component.setSessionId(null);
		assertEquals("/cgi-bin/WebObjects/Demo.woa/2/wo/Main.wo/OLD/3.0.1.2?x=1", component.toString());
		component.setSessionId("NEW");
		component.setApplicationNumber("");
		component.setPrefix("/apps");
		// After check(), the instance number "" drops the /2 part and the prefix /apps takes the
		// place of /cgi-bin/WebObjects.
		component.check();
		assertEquals("/apps/Demo.woa/wo/Main.wo/NEW/3.0.1.2?x=1", component.toString());

		WOURL direct = new WOURL("/cgi-bin/WebObjects/Demo/wa/list?a=b&wosid=OLD");
		direct.setSessionId("NEW");
		// In a direct-action URL the session ID lives in the wosid query value, and the instance
		// -8080 is put after the application name, which has no .woa here.
		direct.setApplicationNumber("-8080");
		assertEquals("/cgi-bin/WebObjects/Demo/-8080/wa/list?a=b&wosid=NEW", direct.toString());
		assertEquals("/Demo.woa/wo/S/1.0", new WOURL("/Demo.woa/wo/S/1.0").clone().toString());

		assertThrows(Exception.class, () -> new WOURL("/images/logo.gif"));
		// Both a path with no application and an application with no handler path throw on
		// construction.
		assertThrows(Exception.class, () -> new WOURL("/cgi-bin/WebObjects/Demo.woa"));
		direct.setApplicationNumber("two");
		// setApplicationNumber accepts "two"; only check() rejects it.
		assertThrows(Exception.class, direct::check);
	}

	// -w compares the bodies, with $*$ wildcards, and case, white space and backslashes aside
	@Test
	void wildcardMatchingComparesTheBodies() {
		// The pattern needs ok twice in the body, and <p>ok</p> has it only once.
		assertFalse(body("$*$ok$*$ok$*$").recordingMatchesActualResponse(body("<p>ok</p>")));
		assertTrue(body("a - b c:\\2005\\x").recordingMatchesActualResponse(body("A-B c:/2005/x")));
	}

	static HTTPResponse body(String text) {
		// The status line and empty header block put the text in the body.
		return new HTTPResponse(("HTTP/1.0 200 OK\r\n\r\n" + text).getBytes(), true);
	}

	// responses end their lines with a bare CR
	void write(String number, boolean response) throws Exception {
		// Each request names its own step, so the tests can tell which file loaded at which index.
		Files.writeString(_dir.resolve(number + "-request"), "GET /p/Demo.woa/wa/step" + number + " HTTP/1.0\r\n\r\n");
		if (response)
			Files.writeString(_dir.resolve(number + "-response"), "HTTP/1.0 200 OK\r\rok");
	}

	static int openFiles() {
		// Counts this process's open descriptors through Linux /proc; elsewhere list() gives null
		// and the test fails.
		return new File("/proc/self/fd").list().length;
	}

	@Test
	void recordingSkipsAGapButNotThreeMissingOrAMissingResponse() throws Throwable {
		write("0000", true);
		write("0002", true);
		// 0001 is missing between 0000 and 0002, yet the recording loads as 2 steps and index 1 is
		// file 0002.
		Recording recording = Recording.getLocalDirRecording(_dir.toString(), true);
		assertEquals(2, recording.steps());
		assertEquals("/p/Demo.woa/wa/step0002", recording.requestAt(1).getURL());
		// The header end is still found with bare CRs, leaving ok as the body.
		assertEquals("ok", recording.responseAt(1).getData());

		// After 0002, files 0003 to 0005 are missing, three in a row, so loading must fail.
		write("0006", true);
		// every file read is closed again, also when the recording fails to load
		int open = openFiles();
		assertThrows(Exception.class, () -> Recording.getLocalDirRecording(_dir.toString(), true));
		assertEquals(open, openFiles());
		Files.delete(_dir.resolve("0006-request"));
		Files.delete(_dir.resolve("0006-response"));
		// With 0006 gone, a 0003 request that has no response also fails.
		write("0003", false);
		assertThrows(Exception.class, () -> Recording.getLocalDirRecording(_dir.toString(), true));
	}

	// a zip writer's default: deflated entries whose sizes follow their data
	@Test
	void aStreamedZipLoads() throws Throwable {
		write("0000", true);
		// Unlike RecordingServer's STORED entries, these entries do not know their sizes until the
		// data is written.
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(_dir.resolve("rec.zip")))) {
			for (String name : new String[] {"0000-request", "0000-response"}) {
				out.putNextEntry(new ZipEntry("rec/" + name));
				out.write(Files.readAllBytes(_dir.resolve(name)));
			}
		}
		// The zip is loaded through its file: URL string.
		Recording recording = Recording.getURLZippedRecording(_dir.resolve("rec.zip").toUri().toString(), true);
		assertEquals("/p/Demo.woa/wa/step0000", recording.requestAt(0).getURL());
	}
}

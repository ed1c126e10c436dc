package com.apple.client.playback;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// How a replayed request URL is rewritten, and which recordings load.
class RecordingRulesTest {
	@TempDir Path _dir;

	@Test
	void wourlRewritesSessionInstanceAndPrefix() throws Exception {
		WOURL component = new WOURL("/cgi-bin/WebObjects/Demo.woa/2/wo/Main.wo/OLD/3.0.1.2?x=1");
		component.setSessionId(null);
		assertEquals("/cgi-bin/WebObjects/Demo.woa/2/wo/Main.wo/OLD/3.0.1.2?x=1", component.toString());
		component.setSessionId("NEW");
		component.setApplicationNumber("");
		component.setPrefix("/apps");
		component.check();
		assertEquals("/apps/Demo.woa/wo/Main.wo/NEW/3.0.1.2?x=1", component.toString());

		WOURL direct = new WOURL("/cgi-bin/WebObjects/Demo/wa/list?a=b&wosid=OLD");
		direct.setSessionId("NEW");
		direct.setApplicationNumber("-8080");
		assertEquals("/cgi-bin/WebObjects/Demo/-8080/wa/list?a=b&wosid=NEW", direct.toString());
		assertEquals("/Demo.woa/wo/S/1.0", new WOURL("/Demo.woa/wo/S/1.0").clone().toString());

		assertThrows(Exception.class, () -> new WOURL("/images/logo.gif"));
		assertThrows(Exception.class, () -> new WOURL("/cgi-bin/WebObjects/Demo.woa"));
		direct.setApplicationNumber("two");
		assertThrows(Exception.class, direct::check);
	}

	void write(String number, boolean response) throws Exception {
		Files.writeString(_dir.resolve(number + "-request"), "GET /p/Demo.woa/wa/step" + number + " HTTP/1.0\r\n\r\n");
		if (response)
			Files.writeString(_dir.resolve(number + "-response"), "HTTP/1.0 200 OK\r\n\r\nok");
	}

	@Test
	void recordingSkipsAGapButNotThreeMissingOrAMissingResponse() throws Throwable {
		write("0000", true);
		write("0002", true);
		Recording recording = Recording.getLocalDirRecording(_dir.toString(), true);
		assertEquals(2, recording.steps());
		assertEquals("/p/Demo.woa/wa/step0002", recording.requestAt(1).getURL());

		write("0006", true);
		assertThrows(Exception.class, () -> Recording.getLocalDirRecording(_dir.toString(), true));
		Files.delete(_dir.resolve("0006-request"));
		Files.delete(_dir.resolve("0006-response"));
		write("0003", false);
		assertThrows(Exception.class, () -> Recording.getLocalDirRecording(_dir.toString(), true));
	}
}

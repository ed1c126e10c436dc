/*
 * The constructor builds a one-step recording zip in memory, serves it together with the page it
 * replays, and starts the server. Tests add their own contexts through page or createContext and
 * each stops the server with server.stop(0). playback puts in front of a test's params the ones
 * that point a playback at this server and its zip. waitFor polls a condition with a deadline.
 */
package com.apple.client.playback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// The client tests' server on an ephemeral localhost port: a one-request recording zip at /rec.zip,
// the recorded page it replays, and the contexts a test adds.
class RecordingServer {
    /**
     * Its length goes into the recorded response, so the replayed answer from /wa/page matches it
     * by size; the text is ASCII, so characters equal bytes.
     */
    static final String PAGE = "<html>recorded page</html>";
    final HttpServer server;
    final String base;

    RecordingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        entry(out, "rec/0000-request", "GET /cgi-bin/WebObjects/Shop.woa/wa/page HTTP/1.0\r\n\r\n");
        entry(out, "rec/0000-response", "HTTP/1.0 200 OK\r\nx-webobjects-unwildcarded-content-length: "
              + PAGE.length() + "\r\n\r\n" + PAGE);
        // close writes the zip's central directory, without which the archive could not be read.
        out.close();
        server.createContext("/rec.zip", e -> send(e, zip.toByteArray()));
        // Serves PAGE at the very path the recorded request names, so a replay gets the recorded
        // body.
        server.createContext("/cgi-bin/WebObjects/Shop.woa/wa/page", e -> send(e, PAGE.getBytes()));
        server.start();
    }

    // an applet page of <param>s, as PlaybackApplets renders one
    void page(String path, String... params) {
        StringBuilder html = new StringBuilder("<applet code=\"com.apple.client.playback.PlaybackApplet\">\n");
        // The params come as names and values in turn; an odd count overruns on the last name.
        for (int i = 0; i < params.length; i += 2)
            html.append("<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">\n");
        server.createContext(path, e -> send(e, (html + "</applet>").getBytes()));
    }

    // the recording's parameters against this server
    String[] playback(String... more) {
        // The fixed pairs give the host, port and zip of this server; the test's own pairs are
        // appended after them.
        String[] p = {"httpHost", "127.0.0.1", "httpPort", "" + server.getAddress().getPort(),
                      "newPrefix", "/cgi-bin/WebObjects", "recordingZipURL", base + "/rec.zip", "callbackTime", "1"};
        String[] all = java.util.Arrays.copyOf(p, p.length + more.length);
        System.arraycopy(more, 0, all, p.length, more.length);
        return all;
    }

    static void send(HttpExchange e, byte[] body) throws IOException {
        // The length is known before the body is written; a 0 there would make the JDK server
        // switch to chunked encoding.
        e.sendResponseHeaders(200, body.length);
        e.getResponseBody().write(body);
        e.close();
    }

    private static void entry(ZipOutputStream out, String name, String text) throws IOException {
        // stored with its size, which Recording reads from the entry
        byte[] b = text.getBytes();
        CRC32 crc = new CRC32();
        crc.update(b);
        ZipEntry e = new ZipEntry(name);
        // A STORED entry needs its size and CRC set before putNextEntry, or the zip stream throws.
        e.setMethod(ZipEntry.STORED);
        e.setSize(b.length);
        e.setCrc(crc.getValue());
        out.putNextEntry(e);
        out.write(b);
    }

    static void waitFor(java.util.function.BooleanSupplier condition, String what) throws InterruptedException {
        // Polls every 50 ms for up to 10 s; a condition already true returns without sleeping, and
        // on timeout the AssertionError names what was awaited.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50))
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
    }
}

package com.garvevik.chewing;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page a SHOUTcast-style server gives at /7.html on the stream's host and port:
 * "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle", usually
 * wrapped in html and body tags.
 */
public class StreamMetadataTask extends MetadataTask<String> {
    private static final int TIMEOUT_MS = 10000;
    // The page is one short line. The cap ends the read when the server answers with the audio
    // stream itself instead.
    private static final int MAX_PAGE_CHARS = 8192;
    /**
     * The lazy match stops at the first closing body tag. DOTALL lets the content span lines.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public StreamMetadataTask(final Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata read(final String uri) throws IOException {
        final URL streamUrl = new URL(uri);
        final URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
            streamUrl.getPort(), "/7.html");
        final HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers send the status page only to browsers; other clients get the
            // stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Sends the request. Any answer other than 200 counts as a failure.
            final int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " from " + statusUrl);
            }
            try (InputStream in = connection.getInputStream()) {
                return parse(readPage(in));
            }
        } finally {
            // In finally, so the connection is released even when reading or parsing throws.
            connection.disconnect();
        }
    }

    private static String readPage(final InputStream in) throws IOException {
        // Decoded as UTF-8 whatever charset the server names.
        final Reader reader = new InputStreamReader(in, "UTF-8");
        final StringBuilder page = new StringBuilder();
        final char[] buffer = new char[1024];
        int count;
        // The cap is checked before each read, so up to one more buffer may be added. The page can
        // reach 8191 + 1024 = 9215 chars.
        while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
            page.append(buffer, 0, count);
        }
        return page.toString();
    }

    /** The song title is the last field, so the commas it may hold stay in it. */
    private static StreamMetadata parse(final String page) throws IOException {
        String text = page;
        final Matcher body = BODY.matcher(page);
        // Without a body element the whole page is parsed.
        if (body.find()) {
            text = body.group(1);
        }
        // A limit of 7 leaves every later comma in the title. "5,1,9,100,4,128,Artist, Song" gives
        // the title "Artist, Song".
        final String[] fields = text.trim().split(",", 7);
        // Fewer than seven fields means this is not a status page.
        if (fields.length < 7) {
            throw new IOException("Not a stream status page");
        }
        try {
            return new StreamMetadata(Integer.parseInt(fields[0].trim()),
                Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            throw new IOException("Not a stream status page", e);
        }
    }
}

package com.belsavia.tinytunes.util;

import android.util.Log;

import com.belsavia.exigolib.data.ServiceResponse;
import com.belsavia.tinytunes.data.Song;
import com.belsavia.tinytunes.searchengines.AbstractMusicService;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Opens the audio of a song for download or playback. The address and the request headers come
 * from the song's source (its {@link AbstractMusicService}); a song without a source uses its
 * stored uri and no headers. Every call may go to the network, so none runs on the main thread.
 */
public class StreamUtil {

    private static final String LOG_TAG = StreamUtil.class.getName();

    /** Result map key of the opened {@link InputStream}. */
    private static final String RESULT_STREAM = "stream";
    /** Result map key of the length in bytes as an Integer, 0 when the server does not say. */
    private static final String RESULT_CONTENT_SIZE = "contentSize";

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    private StreamUtil() {
    }

    /**
     * Sends a GET for the song's download address with its source's download headers. On success
     * the result is a Map holding "stream" (the body, which the caller must close with
     * {@link #close(Closeable)}) and "contentSize" (an Integer). On any failure (no address, a
     * network error, a status outside 200-299) success stays false and the message says why.
     */
    public static ServiceResponse requestStream(Song song) {
        ServiceResponse response = new ServiceResponse();
        if (song == null) {
            response.setMessage("No song to download");
            return response;
        }

        String url = null;
        DefaultHttpClient httpClient = null;
        try {
            url = getDownloadUri(song);
            if (url == null || url.trim().length() == 0) {
                response.setMessage("No download address for this song");
                return response;
            }
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                response.setMessage("Unsupported download address: " + url);
                return response;
            }

            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
            // A client of its own: the body stays open while the caller reads it, which a shared
            // single-connection client could not allow.
            httpClient = new DefaultHttpClient(params);
            HttpGet request = new HttpGet(url);
            List<Header> headers = getDownloadHeaders(song);
            if (headers != null && !headers.isEmpty()) {
                request.setHeaders(headers.toArray(new Header[0]));
            }

            Log.d(LOG_TAG, "Requesting stream: " + url);
            HttpResponse httpResponse = httpClient.execute(request);
            int status = httpResponse.getStatusLine().getStatusCode();
            HttpEntity entity = httpResponse.getEntity();
            if (status < 200 || status > 299) {
                request.abort();
                httpClient.getConnectionManager().shutdown();
                response.setMessage("Download failed: server answered " + status);
                return response;
            }
            if (entity == null) {
                httpClient.getConnectionManager().shutdown();
                response.setMessage("Download failed: empty answer");
                return response;
            }

            long length = entity.getContentLength();
            Integer contentSize = length < 0 ? 0 : (int) Math.min(length, Integer.MAX_VALUE);

            Map<String, Object> result = new HashMap<String, Object>();
            result.put(RESULT_STREAM, new ResponseStream(entity.getContent(), request, httpClient));
            result.put(RESULT_CONTENT_SIZE, contentSize);
            response.setResult(result);
            response.setSuccess(true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed opening stream: " + url, e);
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
            response.setSuccess(false);
            response.setMessage("Download failed: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
        return response;
    }

    /**
     * Closes without throwing; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Log.w(LOG_TAG, "Failed closing stream", e);
            }
        }
    }

    /**
     * A "content://" uri (a song on this device) as it is; otherwise the address the song's
     * source gives for it, which for some sources takes a request of its own. A song without a
     * source gives its stored uri. May be empty when the source cannot find an address.
     */
    public static String getDownloadUri(Song song) {
        String uri = song.getUri();
        if (uri != null && uri.startsWith("content://")) {
            return uri;
        }
        AbstractMusicService service = getService(song);
        if (service != null) {
            return service.lookupDownloadUrl(song);
        }
        return uri;
    }

    /**
     * The source's download headers by name; empty for a song without a source.
     */
    public static Map<String, String> getHeaderMap(Song song) {
        Map<String, String> headerMap = new LinkedHashMap<String, String>();
        List<Header> headers = getDownloadHeaders(song);
        if (headers != null) {
            for (Header header : headers) {
                headerMap.put(header.getName(), header.getValue());
            }
        }
        return headerMap;
    }

    private static List<Header> getDownloadHeaders(Song song) {
        AbstractMusicService service = getService(song);
        return service != null ? service.getDownloadHeaders() : null;
    }

    private static AbstractMusicService getService(Song song) {
        if (song != null && song.getSource() != null) {
            return song.getSource().serviceInstance;
        }
        return null;
    }

    /**
     * The response body. Closing it aborts the request, so a cancelled download does not read
     * the rest of the file first, and frees the client's connection.
     */
    private static class ResponseStream extends FilterInputStream {
        private final HttpGet request;
        private final DefaultHttpClient httpClient;
        private boolean closed = false;

        ResponseStream(InputStream in, HttpGet request, DefaultHttpClient httpClient) {
            super(in);
            this.request = request;
            this.httpClient = httpClient;
        }

        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            try {
                request.abort();
                try {
                    super.close();
                } catch (IOException e) {
                    // The abort already released the connection.
                }
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }
}

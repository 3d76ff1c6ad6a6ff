/*
 * Sends a URL-encoded form POST on a shared thread pool, reads the whole body as UTF-8 and hands
 * it, or an error message, to the caller's callback on the main thread. Calls run independently
 * and share only the pool and the main-thread handler.
 */
package utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Posts form requests to the reseller server off the main thread and answers on the main thread. */
public class ApiClient {
    /**
     * A cached pool reuses idle threads and adds more when all are busy, so concurrent posts don't
     * queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onSuccess(String response);

        void onError(String response);
    }

    public ApiClient(Context context) {
    }

    public void post(String url, Map<String, String> params, Callback callback) {
        EXECUTOR.execute(() -> {
            try {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (body.length() > 0) body.append('&');
                    // Null values are sent empty; URLEncoder turns spaces into '+', so {"q": "a
                    // b"} becomes q=a+b.
                    body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                // Status 400 and above becomes an IOException, so the callback gets onError with
                // text like "HTTP 404 Not Found".
                if (code >= 400) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    // Reads until read returns -1 at the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) response.write(buffer, 0, n);
                }
                String text = response.toString("UTF-8");
                handler.post(() -> callback.onSuccess(text));
            } catch (IOException e) {
                // Any IOException lands here, including a malformed URL or a timeout; the message
                // falls back to the exception's toString when it has none.
                handler.post(() -> callback.onError(e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        });
    }
}

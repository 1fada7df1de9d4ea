/*
 * Reports download progress for every HTTP response that passes through the OkHttp client this
 * interceptor is added to. intercept lets the request go on, then rebuilds the response with its
 * body wrapped, so that every read of the body goes through a counting Okio source. The counter
 * belongs to that source, so each response starts from zero and counts only bytes the consumer has
 * actually read. The listener is called on whatever thread reads the body.
 */
package ibc.mobile.sport.workers;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Envuelve el cuerpo de cada respuesta para informar al listener los bytes leídos contra el total
 * (Content-Length, -1 si no se conoce) mientras se descarga.
 */
public class ProgressInterceptor implements Interceptor {

    private final ProgressListener listener;

    public ProgressInterceptor(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        // Status and headers stay those of the network response and only the body is swapped, so
        // counting happens later, as the caller reads, not here.
        return response.newBuilder()
                .body(new ProgressResponseBody(response.body(), listener))
                .build();
    }

    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody body;
        private final ProgressListener listener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody body, ProgressListener listener) {
            this.body = body;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The wrapper is built once and kept, so repeated calls return the same buffered
            // source and neither the running total nor already-buffered bytes are lost.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(counting(body.source()));
            }
            return bufferedSource;
        }

        private Source counting(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // -1 marca el fin del cuerpo
                    if (bytesRead != -1) {
                        totalBytesRead += bytesRead;
                    }
                    // This runs on every read, including the last one that returns -1, so the
                    // listener gets a final report with the complete total.
                    listener.onProgressUpdate(totalBytesRead, body.contentLength());
                    return bytesRead;
                }
            };
        }
    }
}

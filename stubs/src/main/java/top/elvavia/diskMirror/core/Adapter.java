// Stand-in for the maker's disk-mirror client library (not served by any registry): the calls this library makes.
package top.elvavia.diskMirror.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Talks HTTP to a disk-mirror server: uploads to {base}/upload, and serves each file at
 * {base}/{userId}/{type}{fileName}.
 */
public class Adapter {
    private final String baseUrl;

    Adapter(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Posts the bytes with the request's user id, type, file name and sk.
     */
    public void upload(InputStream inputStream, DiskMirrorRequest request) throws IOException {
        // Buffered, so the body goes out with a length rather than chunked.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = inputStream.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        HttpPost post = new HttpPost(baseUrl + "/upload");
        post.setEntity(MultipartEntityBuilder.create()
                .addTextBody("userId", String.valueOf(request.userId))
                .addTextBody("type", request.type.name())
                .addTextBody("fileName", request.fileName)
                .addTextBody("sk", String.valueOf(request.sk))
                .addBinaryBody("file", bytes.toByteArray(), ContentType.DEFAULT_BINARY, request.fileName)
                .build());
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(post)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                throw new IOException("Failed to upload " + request.fileName + ", status code: " + statusCode);
            }
        }
    }

    /**
     * The URL that serves the file; it carries the sk only when the sk is not 0.
     */
    public String downLoadUrl(DiskMirrorRequest request) {
        return baseUrl + '/' + request.userId + '/' + request.type + request.fileName + (request.sk == 0 ? "" : "?sk=" + request.sk);
    }
}

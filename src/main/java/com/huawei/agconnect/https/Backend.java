/*
 * Sends POST requests with Apache HttpClient and parses a status-200 JSON response into the
 * caller's class with Gson. postFile uploads a multipart form holding the request's file plus each
 * Expose-marked field as a text part, while postJson sends those fields as a JSON body. Both try
 * the request's URLs in order and move on to the next one only when a host cannot be resolved.
 * Failures are logged at severe level and end in a null result.
 */
package com.huawei.agconnect.https;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class Backend {

    private static final Logger LOG = Logger.getLogger("AGCP-Backend");

    private static final String CONTENT_FORM_DATA_BOUNDARY = "multipart/form-data;boundary=";

    private static final String CONTENT_TYPE_JSON = "application/json";

    /**
     * This is in milliseconds, so 10 seconds, and it is set only as the connection timeout, not as
     * a read timeout.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;

    /**
     * Logged in place of the server's body when the upload is rejected with status 413.
     */
    private static final String FILE_LARGE_ERROR = "Uploading failed because the mapping file is too large, please upload it manually on the AGC website or contact the webmaster";

    public static <T> T postFile(FileRequest request, Class<T> clazz) {
        return postFile(request, clazz, 0);
    }

    /**
     * taskId is the index of the URL to try, and a retry passes the already incremented value, so
     * each recursive call uses the next URL.
     */
    private static <T> T postFile(FileRequest request, Class<T> clazz, int taskId) {
        HttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECT_TIMEOUT);
        HttpPost httpPost = new HttpPost();
        List<String> urls = request.getUrls();
        // The post-increment uses the current index and leaves taskId at the next one, which the
        // retry check compares with the list size. An empty list makes get throw here, outside the
        // try, so that exception reaches the caller.
        httpPost.setURI(URI.create(urls.get(taskId++)));
        Map<String, String> header = request.getHeaders();
        for (Map.Entry<String, String> entry : header.entrySet()) {
            httpPost.addHeader(entry.getKey(), entry.getValue());
        }
        // The same random boundary goes into both the Content-Type header and the entity, so the
        // server can split the parts.
        String boundary = UUID.randomUUID().toString();
        httpPost.addHeader("Content-Type", CONTENT_FORM_DATA_BOUNDARY + boundary);
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT, boundary, Charset.forName("UTF-8"));
        entity.addPart("file", new FileBody(request.getFile()));

        // Only Expose-marked fields are serialized, so hosts and header-only fields stay out of
        // the form. The resulting object is unpacked into one text part per member.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        JsonElement jsonElement = JsonParser.parseReader(new StringReader(gson.toJson(request)));
        try {
            if (jsonElement instanceof JsonObject) {
                Set<Map.Entry<String, JsonElement>> set = jsonElement.getAsJsonObject().entrySet();//直接将gson转换成jason map
                for (Map.Entry<String, JsonElement> entry : set) {//添加到httpEntity中
                    // Each value is sent in string form; for example, an int field holding 1
                    // becomes the part "1".
                    entity.addPart(entry.getKey(), new StringBody(entry.getValue().getAsString()));
                }
            }
            httpPost.setEntity(entity);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            int responseCode = httpResponse.getStatusLine().getStatusCode();
            String responseJson = EntityUtils.toString(httpResponse.getEntity());
            // Only 200 counts as success. Any other code, including other 2xx codes, is logged and
            // falls through to the null return.
            if (HttpsURLConnection.HTTP_OK == responseCode) {
                return new Gson().fromJson(responseJson, clazz);
            } else {
                if (HttpsURLConnection.HTTP_ENTITY_TOO_LARGE == responseCode) {
                    LOG.severe(String.format("ERROR:HTTP Exception, code:%s, response:%s", responseCode, FILE_LARGE_ERROR));
                } else {
                    LOG.severe(String.format("ERROR:HTTP Exception, code:%s, response:%s", responseCode, responseJson));
                }
            }
        } catch (Exception e) {
            // With two URLs and an unresolvable first host, index 0 was used and taskId is 1.
            // Since 2 > 1, the call recurses on index 1. If that host fails too, 2 > 2 is false
            // and the error is logged.
            if (e instanceof UnknownHostException && request.getUrls().size() > taskId) {
                return postFile(request, clazz, taskId);
            } else {
                LOG.severe("ERROR:HTTP Exception, " + e.getMessage());
            }
        } finally {
            // Each call owns its own client. This block runs after a recursive retry returns and
            // shuts down only this call's connections.
            httpClient.getConnectionManager().shutdown();
        }

        return null;
    }

    public static <T> T postJson(Request request, Class<T> clazz) {
        return postJson(request, clazz, 0);
    }


    /**
     * Follows the same URL walk as postFile, but only IOException is caught, so runtime exceptions
     * such as a Gson parse failure propagate to the caller.
     */
    private static <T> T postJson(Request request, Class<T> clazz, int taskId) {
        HttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECT_TIMEOUT);
        HttpPost httpPost = new HttpPost();
        List<String> urls = request.getUrls();
        httpPost.setURI(URI.create(urls.get(taskId ++ )));
        Map<String, String> header = request.getHeaders();
        for (Map.Entry<String, String> entry : header.entrySet()) {
            httpPost.addHeader(entry.getKey(), entry.getValue());
        }
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String requestJson = gson.toJson(request);

        try {
            StringEntity entity = new StringEntity(requestJson, "utf-8");
            entity.setContentType(CONTENT_TYPE_JSON);
            httpPost.setEntity(entity);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            int responseCode = httpResponse.getStatusLine().getStatusCode();
            String responseJson = EntityUtils.toString(httpResponse.getEntity());
            if (HttpsURLConnection.HTTP_OK == responseCode) {
                return new Gson().fromJson(responseJson, clazz);
            } else {
                LOG.severe(String.format("ERROR:HTTP Exception, code:%s, response:%s", responseCode, responseJson));
            }
        } catch (IOException e) {
            if (e instanceof UnknownHostException && request.getUrls().size() > taskId) {
                return postJson(request, clazz, taskId);
            } else {
                LOG.severe("ERROR:HTTP Exception, " + e.getMessage());
            }
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

}

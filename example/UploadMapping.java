/*
 * Obtains an access token with client credentials, then uploads a mapping file using that token,
 * exiting with status 1 if either Backend call gives null. Both requests get the same host list,
 * app id and client id. The token reply's access_token field links the two steps, so the upload
 * can only run after a successful token call.
 */
import com.google.gson.JsonObject;
import com.huawei.agconnect.https.Backend;
import com.huawei.agconnect.https.ClientTokenRequest;
import com.huawei.agconnect.https.UpLoadMappingRequest;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Gets a token, then uploads a mapping file with it.
 * Arguments: HOSTS (comma-separated) APP_ID CLIENT_ID CLIENT_SECRET VERSION FILE
 */
public class UploadMapping {

    public static void main(String[] args) {
        List<String> hosts = Arrays.asList(args[0].split(","));
        ClientTokenRequest tokenRequest = new ClientTokenRequest();
        tokenRequest.setHosts(hosts);
        tokenRequest.setApp_id(args[1]);
        tokenRequest.setClient_id(args[2]);
        tokenRequest.setClient_secret(args[3]);
        JsonObject token = Backend.postJson(tokenRequest, JsonObject.class);
        if (token == null) {
            System.err.println("token step failed");
            System.exit(1);
        }
        System.out.println("token: " + token);

        UpLoadMappingRequest upload = new UpLoadMappingRequest();
        upload.setHosts(hosts);
        upload.setAppid(args[1]);
        upload.setClientid(args[2]);
        // The token reply must carry access_token; if it does not, get returns null and
        // getAsString throws a NullPointerException.
        upload.setToken(token.get("access_token").getAsString());
        upload.setVersion(args[4]);
        upload.setFile(new File(args[5]));
        JsonObject answer = Backend.postFile(upload, JsonObject.class);
        if (answer == null) {
            System.err.println("upload step failed");
            System.exit(1);
        }
        System.out.println("upload: " + answer);
    }
}

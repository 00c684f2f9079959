/*
 * Builds the client-credentials token request. The client id, secret and grant type are serialized
 * into the JSON body, while the app id travels only as a header. Each configured host becomes a
 * full token endpoint URL, kept in host order.
 */
package com.huawei.agconnect.https;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.annotations.Expose;

public class ClientTokenRequest extends Request {

    private static final String INTERFACE = "/agc/apigw/oauth2/v1/token";

    // 不参与请求体序列化，放到Header里面
    private String app_id;

    @Expose
    private String client_id;

    @Expose
    private String client_secret;

    @Expose
    private String grant_type = "client_credentials";

    @Override
    List<String> getUrls() {
        ArrayList<String> finalUrls = new ArrayList<>();
        for (String rootUrl : this.hosts) {
            String url = rootUrl + INTERFACE;
            if (!rootUrl.startsWith("https://")) {
                url = "https://" + url;
            }
            finalUrls.add(url);
        }
        return finalUrls;
    }

    @Override
    Map<String, String> getHeaders() {
        Map<String, String> header = new HashMap<>();
        // The header name matches the field name, and the entry is added even when app_id was
        // never set.
        header.put("app_id", this.app_id);
        return header;
    }

    public String getApp_id() {
        return this.app_id;
    }

    public void setApp_id(String appid) {
        this.app_id = appid;
    }

    public void setClient_id(String clientId) {
        this.client_id = clientId;
    }

    public void setClient_secret(String clientsecret) {
        this.client_secret = clientsecret;
    }
}

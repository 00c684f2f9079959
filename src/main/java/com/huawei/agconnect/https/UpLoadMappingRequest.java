package com.huawei.agconnect.https;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.google.gson.annotations.Expose;

/**
 * Fields marked with Expose become the form parts sent alongside the mapping file.
 */
public class UpLoadMappingRequest extends FileRequest {

    private static final String INTERFACE = "/analytics/crash/management/upload_mapping/v2";

    @Expose
    private String appid;
    @Expose
    private String clientid;
    @Expose
    private String token;
    @Expose
    private String version;
    /**
     * Defaults to 1, which reaches the server as the text part "1".
     */
    @Expose
    private int type = 1;

    @Override
    List<String> getUrls() {
        ArrayList<String> finalUrls = new ArrayList<>();
        for (String rootUrl : this.hosts) {
            String url = rootUrl + INTERFACE;
            if (!rootUrl.startsWith("https://")) { //如果没有协议头，加上
                url = "https://" + url;
            }
            finalUrls.add(url);
        }
        return finalUrls;
    }

    @Override
    Map<String, String> getHeaders() {
        // Empty, so postFile adds no headers beyond its own multipart Content-Type.
        return Collections.emptyMap();
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}

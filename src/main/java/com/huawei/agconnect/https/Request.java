/*
 * Base for requests sent by Backend: subclasses turn the shared hosts list into endpoint URLs and
 * headers.
 */
package com.huawei.agconnect.https;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class Request {
    List<String> hosts = new ArrayList<>();

    abstract List<String> getUrls();

    abstract Map<String, String> getHeaders();

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }
}

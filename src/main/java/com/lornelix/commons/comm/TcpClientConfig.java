package com.lornelix.commons.comm;

import com.lornelix.commons.util.StringUtil;

public class TcpClientConfig {

    private String host = "127.0.0.1";

    private int port = 5050;

    private int timeout = 30000;

    private int connectTimeout = 10000;

    public TcpClientConfig() {
    }

    public TcpClientConfig(String url) {
        this.setUrl(url);
    }

    public void setUrl(String url) {
        if (StringUtil.isEmpty(url)) {
            throw new NullPointerException("url");
        }
        // The scheme matches in any letter case, but the text after it keeps its case.
        if (!url.toLowerCase().startsWith("tcp://")) {
            throw new IllegalArgumentException(url);
        }
        if (url.length() < 9) { // tcp://h:p
            throw new IllegalArgumentException(url);
        }
        String address = url.substring("tcp://".length());
        // The host ends at the first colon after the scheme.
        int colon = address.indexOf(":");
        if (colon < 0) {
            throw new IllegalArgumentException(address);
        }
        String host2 = address.substring(0, colon);
        this.setHost(host2);
        int queryStart = address.indexOf("?");
        // With no '?', everything after the colon is the port, as in the else branch.
        if (queryStart > 0) {
            String portText = address.substring(colon + 1, queryStart);
            int port2 = Integer.parseInt(portText);
            this.setPort(port2);
            // 解析其它参数和值
            String s = address.substring(queryStart + 1);
            String[] parts = StringUtil.split(s, "&");
            for (int i = 0; i < parts.length; i++) {
                String[] pair = StringUtil.split(parts[i], "=");
                // A part without '=' is skipped. Names match in any letter case, and names other
                // than the two timeouts are ignored. A value that is not a number throws
                // NumberFormatException.
                if (pair.length < 2) {
                    continue;
                }
                String name = pair[0];
                String value = pair[1];
                if ("connectTimeout".equalsIgnoreCase(name)) {
                    this.setConnectTimeout(Integer.parseInt(value));
                } else if ("timeout".equalsIgnoreCase(name)) {
                    this.setTimeout(Integer.parseInt(value));
                }
            }
        } else {
            String portText = address.substring(colon + 1);
            // A port that is not a number throws NumberFormatException.
            int port2 = Integer.parseInt(portText);
            this.setPort(port2);
        }
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public String getEndpoint() {
        return new StringBuffer().append(host).append(":").append(port).toString();
    }

    public String getEndpoint2() {
        return new StringBuffer().append("[").append(host).append(":").append(port).append("]").toString();
    }

    @Override
    public String toString() {
        return new StringBuffer().append("tcp://").append(host).append(":").append(port).append("?timeout=")
                .append(timeout).append("&connectTimeout=").append(connectTimeout).toString();
    }

}

/*
 * Pairs an action with a MessageBean; toString nests the message's own toString output.
 */
package com.example.appstore.appstore.model;

/**
 * 推送消息bean类
 */

public class PushMsgBean {

    public String action;
    public MessageBean message;

    @Override
    public String toString() {
        return "PushMsgBean{" +
                "action='" + action + '\'' +
                ", message=" + message +
                '}';
    }
}

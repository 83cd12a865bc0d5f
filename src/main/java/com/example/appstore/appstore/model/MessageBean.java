/*
 * Holder for one push message's id, option and desc; toString prints all three quoted, with null
 * fields printed as null.
 */
package com.example.appstore.appstore.model;

/**
 * 推送消息数据bean
 */

public class MessageBean {

    public String messageId;
    public String option;
    public String desc;

    @Override
    public String toString() {
        return "MessageBean{" +
                "messageId='" + messageId + '\'' +
                ", option='" + option + '\'' +
                ", desc='" + desc + '\'' +
                '}';
    }
}

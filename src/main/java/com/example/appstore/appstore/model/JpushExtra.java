/*
 * Bean with an action and one nested JpushExtraMessage, read and written only through getters and
 * setters.
 */
package com.example.appstore.appstore.model;

public class JpushExtra {
    private String action;
    private JpushExtraMessage message;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public JpushExtraMessage getMessage() {
        return message;
    }

    public void setMessage(JpushExtraMessage jpushExtraMessage) {
        this.message = jpushExtraMessage;
    }
}

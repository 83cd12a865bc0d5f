/*
 * Abstract push client: connect, disconnect and query the link, with one callback object that gets
 * connect results, connection loss and each arriving PushMsgBean.
 */
package com.example.appstore.appstore.interfaces;

import com.example.appstore.appstore.model.PushMsgBean;

/**
 * 推送客户端抽象接口
 */

public interface IPushClient {

    void connect();

    void disconnect();

    boolean isConnect();

    void setPushCallBack(IPushBack pushCallBack);

    interface IPushBack {

        void onConnected();

        void onConnectFailed();

        void connectionLost();

        void onMessageArrived(PushMsgBean pushMsgBean);
    }
}

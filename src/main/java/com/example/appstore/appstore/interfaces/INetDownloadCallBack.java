/*
 * Callbacks a download reports through: success, failure with a message, progress and install
 * state.
 */
package com.example.appstore.appstore.interfaces;

/**
 * 下载app后的回调
 */

public interface INetDownloadCallBack {

    void downLoadSuccess(int type);

    void failed(int action, String errorMsg);

    void progress(int progress);

    void installState(int state);
}

/*
 * Receives the index of a tab item that was clicked.
 */
package com.example.appstore.appstore.interfaces;

public interface OnTabItemClickListener {
    void onItemClick(int index);
}

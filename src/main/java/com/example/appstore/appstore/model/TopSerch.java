/*
 * Holds one popular search keyword, with a getter and a setter and no other state.
 */
package com.example.appstore.appstore.model;

/**
 * 热门搜索词
 */
public class TopSerch {
    private String keyWord;

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }
}

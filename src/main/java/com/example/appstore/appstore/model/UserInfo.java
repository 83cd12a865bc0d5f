/*
 * Holds only a user's nickname as a public field.
 */
package com.example.appstore.appstore.model;

/**
 * 用户信息bean类
 */

public class UserInfo {
    public String nickName;//用户昵称
}

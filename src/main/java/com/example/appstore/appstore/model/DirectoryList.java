package com.example.appstore.appstore.model;

/**
 * One entry of a directory listing sent to /recDirectory; nothing in the app builds one yet.
 */
public class DirectoryList {
}

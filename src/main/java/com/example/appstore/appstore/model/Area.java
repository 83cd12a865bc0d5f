package com.example.appstore.appstore.model;

/**
 * The area a terminal is limited to; the server sends no limit yet.
 */
public class Area {
}

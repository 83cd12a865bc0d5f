/*
 * An empty Activity subclass with no behavior of its own.
 */
package com.example.appstore.appstore.activity;

import app.renvenix.Activity.Activity;

public class HomeActivity extends Activity {
}

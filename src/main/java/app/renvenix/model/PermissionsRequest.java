/*
 * Bundles a permission request's permissions array, request code and callback; the constructor
 * stores each argument as given, keeping the caller's array reference without copying it.
 */
package app.renvenix.model;

import app.renvenix.Activity.Activity;

public class PermissionsRequest {
    public String[] permissions;
    public int requestCode;
    public Activity.RequestPermissionsCallback requestPermissionsCallback;

    public PermissionsRequest(String[] permissions, int requestCode, Activity.RequestPermissionsCallback requestPermissionsCallback) {
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.requestPermissionsCallback = requestPermissionsCallback;
    }
}

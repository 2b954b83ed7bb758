/*
 * Declares one call that clears permissions for a context and returns a boolean.
 */
package com.evberel.mibefen_plugin.service;

import android.content.Context;

public interface PermissionCheckService {
    boolean clearPermissions(Context applicationContext);
}

package com.reactlibrary.app

import android.app.Activity
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

/**
 * The host app's launch activity, in a package other than the app id, as with an id suffix. Like
 * React Native's ReactActivity, it asks for permissions on a module's behalf and hands the result to
 * that module's listener.
 */
class MainActivity : Activity(), PermissionAwareActivity {
    private var permissionListener: PermissionListener? = null

    override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) {
        permissionListener = listener
        requestPermissions(permissions, requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (permissionListener?.onRequestPermissionsResult(requestCode, permissions, grantResults) == true) {
            permissionListener = null
        }
    }
}

package net.raltenix.supermidibox.utils

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.util.Log

import androidx.core.app.ActivityCompat

import java.io.File

import kotlin.jvm.JvmStatic

import net.raltenix.supermidibox.MainActivity
import net.raltenix.supermidibox.R

/**
 * Manage external storage access permissions
 */
object PermissionsUtils {

    private const val REQUEST_CODE_NO_SCREEN = 100

    private val PERMISSIONS_STORAGE = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * Check permissions for READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE
     * If the app has no permission and autoRequest is set, an explicit request is sent to the system.
     *
     * @return true if permission granted
     */
    @JvmStatic
    fun isStoragePermissionGranted(activity: MainActivity?, requestCode: Int, autoRequest: Boolean): Boolean {
        // From Android M onward storage access is a runtime permission; a null activity also takes
        // the else branch and returns true, with no folder created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null) {
            val writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val readPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)

            // Both read and write must be granted; if either is missing the result is false.
            return if (writePermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED) {
                // create the files folder if not exists
                createFilesFolderOnExternalDevice(activity)
                true
            } else {
                // With autoRequest the system dialog is shown, but false is still returned now;
                // the answer arrives later through the activity's permission result callback.
                if (autoRequest) {
                    requestPermissionsStorage(activity, requestCode)
                }
                false
            }
        } else { // Permission is automatically granted on Android below M version
            createFilesFolderOnExternalDevice(activity)
            return true
        }
    }

    fun requestPermissionsStorage(activity: MainActivity?) {
        // A request code of -1 passes no usable code, so the caller cannot match the result to
        // this request.
        requestPermissionsStorage(activity, -1)
    }

    private fun requestPermissionsStorage(activity: MainActivity?, requestCode: Int) {
        if (activity != null) {
            // The platform refuses negative codes, so -1, which opens no screen after the grant,
            // goes out as a code that no screen answers either.
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, if (requestCode < 0) REQUEST_CODE_NO_SCREEN else requestCode)
        }
    }

    /**
     * Create the app folder on external storage
     */
    @JvmStatic
    fun createFilesFolderOnExternalDevice(activity: MainActivity?) {
        if (activity != null) {

            val externalFolderName = activity.getString(R.string.external_storage_default_folder_name)

            val externalStorage: File = Environment.getExternalStorageDirectory()
            // The folder sits directly under the external storage root, named by a string
            // resource.
            val externalStorageDir = externalStorage.absolutePath + "/" + externalFolderName

            val folder = File(externalStorageDir)

            // A mkdirs failure is only logged; callers are not told whether the folder exists.
            if (!folder.exists()) {
                if (folder.mkdirs()) {
                    Log.d("Volcano", "Volcano PermissionsUtils::createFilesFolderOnExternalDevice folder created")
                } else {
                    Log.d("Volcano", "Volcano PermissionsUtils::createFilesFolderOnExternalDevice folder not created")
                }
            }
        }
    }
}

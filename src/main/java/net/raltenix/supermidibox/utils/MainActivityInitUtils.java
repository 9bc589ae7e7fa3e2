/*
 * Prepares app storage on startup. init first reports missing storage directories to Crashlytics,
 * then copies the bundled default soundfont and catalog zip into the external files directory and
 * extracts the catalog. It returns true only when both steps succeed. Both copies compare the raw
 * resource size with the size of the existing file, so a same-size file is kept and any other size
 * is rewritten. getAppDir picks the external files directory, falling back to internal storage.
 */
package net.raltenix.supermidibox.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;

import net.raltenix.supermidibox.MainActivity;
import net.raltenix.supermidibox.R;

public class MainActivityInitUtils
{
    // init ------------------------------------------------------------------------------------------
    public static boolean init(MainActivity activity)
    {
        checkAppDirExists(activity);

        boolean result = copyDefaultSoundFont(activity, R.raw.default_soundfont);
        // &= does not short-circuit, so the catalog is still copied when the soundfont copy has
        // failed, and the result is true only if both succeed.
        result &= copyLocalCatalog(activity, R.raw.catalog);

        return result;
    }

    // copyDefaultSoundFont --------------------------------------------------------------------------
    static boolean copyDefaultSoundFont(Activity activity, int resourceId)
    {
        final File externalStorage = activity.getExternalFilesDir(null);
        // Without an existing external files directory, nothing is copied and false is returned.
        if (externalStorage != null && externalStorage.exists())
        {
            final String dstPath = externalStorage.getPath() + "/" + activity.getString(R.string.default_soundfont_file_name);
            final long dstFileSize = FilesUtils.getSize(dstPath);
            final long resourceSize = FilesUtils.getResourceSize(activity, resourceId);
            // Size equality counts as up to date. A file of any other length is overwritten, while
            // a same-size file with different content is kept.
            if (resourceSize != dstFileSize)
            {
                Log.d("Volcano", "Volcano MainActivityInitUtils::copyDefaultSoundFont copyResource resourceSize: " + resourceSize + ", dstFileSize: " + dstFileSize);

                try
                {
                    return FilesUtils.copyResource(activity, resourceId, dstPath);
                }
                catch (IOException e)
                {
                    // An IOException is only printed, and control falls through to return false.
                    e.printStackTrace();
                }
            }
            else
                return true;
        }

        return false;
    }

    // copyLocalCatalog ------------------------------------------------------------------------------
    static boolean copyLocalCatalog(Activity activity, int catalogResourceId)
    {
        boolean result = true;

        final File externalStorage = activity.getExternalFilesDir(null);
        // The catalog directory and its zip sit side by side in the external files directory.
        final String catalogPath = externalStorage + "/catalog";
        File catalogPathFile = new File(catalogPath);
        boolean onwCatalogExists = catalogPathFile.exists();
        // If the directory neither exists nor can be created, nothing below runs, the preference
        // is not written, and true is returned.
        if (!onwCatalogExists)
            onwCatalogExists = catalogPathFile.mkdirs();

        if (onwCatalogExists)
        {
            final String zipCatalogPath = externalStorage + "/catalog.zip";
            final long dstZipFileSize = FilesUtils.getSize(zipCatalogPath);
            final long resZipFileSize = FilesUtils.getResourceSize(activity, catalogResourceId);

            // The catalog is re-extracted when the stored zip size differs from the resource, or,
            // as checked below, when the catalog directory is empty.
            boolean extractZip = (resZipFileSize != dstZipFileSize);
            SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);

            if (!extractZip)
            {
                if (catalogPathFile.exists() && catalogPathFile.isDirectory())
                {
                    File[] files = catalogPathFile.listFiles();
                    // A null listing, which File returns on an I/O error, does not trigger
                    // extraction; only a readable empty directory does.
                    if (files != null && files.length == 0)
                        extractZip = true;
                }
            }


            final File zipCatalogFile = new File(zipCatalogPath);

            if (extractZip)
            {
                boolean extractedZip = true;
                // The old zip is deleted before copying. If deletion fails, the copy is skipped
                // but the existing zip is still unzipped below.
                if (zipCatalogFile.exists())
                    extractedZip = zipCatalogFile.delete();

                if (extractedZip)
                {
                    try
                    {
                        FilesUtils.copyResource(activity, catalogResourceId, zipCatalogPath);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                // The result reflects only the unzip. A failed copy is printed in the catch block
                // and shows up here only through the unzip outcome.
                result = FilesUtils.unzip(zipCatalogPath, catalogPath);
            }

            // The outcome is stored on every run in which the catalog directory exists, including
            // true when no extraction was needed. It goes into the activity's private preferences,
            // not the default ones.
            preferences.edit().putBoolean(activity.getString(R.string.prefs_catalog_well_unzipped), result).apply();
        }

        return result;
    }

    public static void checkAppDirExists(MainActivity activity)
    {
        final File externalFilesDir = activity.getExternalFilesDir(null);
        String appExternalStorageDirPath = "null";
        if (externalFilesDir != null && externalFilesDir.exists())
            appExternalStorageDirPath = externalFilesDir.getPath();

        final File filesDir = activity.getFilesDir();
        String filesDirPath = "null";
        if (filesDir != null && filesDir.exists())
            filesDirPath = filesDir.getPath();

        // A report is sent only when a directory is null. An existing-but-missing directory
        // changes only the logged path, which reads "null" in either case.
        if (externalFilesDir == null || filesDir == null)
        {
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            firebaseCrashlytics.setCustomKey("appExternalStorageDirPath", appExternalStorageDirPath);
            firebaseCrashlytics.setCustomKey("filesDirPath", filesDirPath);
            firebaseCrashlytics.log("W/TAG: MainActivityInitUtils::checkAppDirExists() App external files dir not exists");
            FirebaseCrashlytics.getInstance().recordException(new Throwable("Check app external files dir not exists"));
        }
    }

    public static File getAppDir(MainActivity activity)
    {
        File appExternalStorage = activity.getExternalFilesDir(null);
        // A null or missing external directory falls back to internal files. The result can still
        // be null, and that case is reported to Crashlytics before null is returned.
        if (appExternalStorage == null || !appExternalStorage.exists())
            appExternalStorage = activity.getFilesDir();

        if (appExternalStorage == null)
        {
            FirebaseCrashlytics.getInstance().log("W/TAG: MainActivityInitUtils::getAppDir() App external files dir not exists");
            FirebaseCrashlytics.getInstance().recordException(new Throwable("App external files dir not exists"));
        }

        return appExternalStorage;
    }
}

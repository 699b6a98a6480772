package host;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Implementation;

/**
 * Robolectric has no media provider, so MediaStore.scanFile throws, and with it every camera intent that names a
 * file:// EXTRA_OUTPUT (Android scans that file when the app targets an SDK before 30 and hands the camera the Uri
 * the scan gives). Here the scan gives the file's own Uri, through which the camera app writes the same file, as on
 * the devices the app was made for.
 */
@Implements(MediaStore.class)
public class MediaScanner {

	@Implementation
	protected static Uri scanFile(ContentResolver resolver, File file) {
		return Uri.fromFile(file);
	}
}

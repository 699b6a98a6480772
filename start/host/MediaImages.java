package host;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Implementation;

/**
 * Robolectric's MediaStore.Images.Media.getBitmap gives a blank bitmap whatever the Uri names. This one decodes the
 * picture the Uri names, as a device does (null when it is no picture).
 */
@Implements(MediaStore.Images.Media.class)
public class MediaImages {

	/**
	 * The stream is closed even when decoding throws; decodeStream returns null for data that is
	 * no picture, which is handed back as it is.
	 */
	@Implementation
	protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
		InputStream in = cr.openInputStream(url);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}
}

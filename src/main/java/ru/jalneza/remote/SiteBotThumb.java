/*
 * Fills an ImageView with an image fetched as base64 in the image_base64 field of
 * activity.get(path). Once the view is attached to a window, the listener unregisters itself and
 * queues this object through activity.siteQueueThumb. run then works in two passes. The first
 * fetches the data, decodes a downsampled bitmap and posts this object to the view. The second,
 * with the bitmap stored, shows it on the UI thread. Any failure leaves the view unchanged.
 */
package ru.jalneza.remote;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

public final class SiteBotThumb implements Runnable, View.OnAttachStateChangeListener {
    private final NativeCrmActivity activity;
    private final ImageView view;
    private final String path;
    /**
     * Null until decoding succeeds; once set, run only displays it.
     */
    private Bitmap bitmap;

    public SiteBotThumb(NativeCrmActivity activity, ImageView imageView, String sitePath) {
        this.activity = activity;
        this.view = imageView;
        this.path = sitePath;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // Unregistering first means a later detach and reattach does not queue a second load.
        view.removeOnAttachStateChangeListener(this);
        activity.siteQueueThumb(this);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
    }

    @Override
    public void run() {
        try {
            // Checked in both passes, so a view that has left the window is neither loaded nor
            // updated.
            if (!view.isAttachedToWindow()) return;
            if (bitmap != null) {
                view.setBackgroundColor(0xFF050B10);
                view.setImageBitmap(bitmap);
                return;
            }
            String encoded = activity.get(path).optString("image_base64");
            if (encoded.isEmpty()) return;
            byte[] imageBytes = Base64.decode(encoded, Base64.DEFAULT);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first decode reads only the image size and allocates no pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, bounds);
            int maxSourceSize = Math.max(bounds.outWidth, bounds.outHeight);
            // A size of zero or less means the bytes could not be read as an image.
            if (maxSourceSize <= 0) return;
            // Downsample so the longest side is at most 512 px
            int sampleSize = 1;
            while (maxSourceSize / sampleSize > 512) sampleSize *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap decoded = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
            if (decoded == null) return;
            this.bitmap = decoded;
            // Show the decoded bitmap on the UI thread
            if (view.isAttachedToWindow()) view.post(this);
        } catch (Exception ignored) {
        }
    }
}

/*
 * `AsyncTask` that loads one entry thumbnail for `RssEntryAdapter`. In the background it opens the
 * entry URI through the adapter's `ContentResolver` and decodes it into a `Bitmap`. On the main
 * thread it caches a decoded bitmap as a `SoftReference` under the URI string. It then updates the
 * `ImageView` only while the view's tag is still this task; otherwise a rebound row would get the
 * wrong image. The view is held through a `WeakReference`, so an unfinished task does not keep a
 * discarded row in memory.
 */
package com.mivorio.dev245803.app290233;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

final class ThumbnailLoadTask extends AsyncTask
{
    public ThumbnailLoadTask(RssEntryAdapter adapter, ImageView imageView)
    {
        this.adapter = adapter;
        imageViewRef = new WeakReference(imageView);
    }

	final RssEntryAdapter adapter;
    /**
     * Set in `loadBitmap` on the background thread and read in `onPostExecute`; `AsyncTask` makes
     * the value written in `doInBackground` visible there.
     */
    private Uri uri;
    private final WeakReference imageViewRef;

    private Bitmap loadBitmap(Uri uris[])
    {
        // Only the first URI is loaded, and `bindView` always passes exactly one.
        uri = uris[0];
        Bitmap bitmap = null;
        InputStream inputstream = null;
        try
        {
            inputstream = adapter.context.getContentResolver().openInputStream(uri);
            // A 4096-byte buffer cuts down small reads from the provider stream while decoding.
            BufferedInputStream bufferedinputstream = new BufferedInputStream(inputstream, 4096);
            // `decodeStream` returns null when the data is not a decodable image, which leads to
            // the default icon later.
            bitmap = BitmapFactory.decodeStream(bufferedinputstream);
            bufferedinputstream.close();
            inputstream.close();
        }
        catch(Exception exception)
        {
            // the stream is closed here too, as the lines above close it only on success
            try
            {
                if(inputstream != null)
                    inputstream.close();
            }
            catch(Exception exception1) { }
        }
        return bitmap;
    }

    protected final Object doInBackground(Object params[])
    {
        // The array cast works because `bindView` passes a `Uri[]` to `execute`.
        return loadBitmap((Uri[])params);
    }

    protected final void onPostExecute(Object result)
    {
        Bitmap bitmap = (Bitmap)result;
        if(bitmap != null)
        {
            // The key matches the string `bindView` builds from the same entry URI, so later binds
            // of this entry hit the cache.
            RssEntryAdapter.bitmapCache.put(uri.toString(), new SoftReference(bitmap));
        }
        if(imageViewRef != null)
        {
            ImageView imageview = (ImageView)imageViewRef.get();
            if(imageview != null)
            {
                // only update the view if it has not been rebound to another entry meanwhile
                boolean isCurrent;
                if(this == imageview.getTag())
                    isCurrent = true;
                else
                    isCurrent = false;
                if(isCurrent)
                {
                    // A failed load shows the default feed icon, the same as an entry without any
                    // thumbnail.
                    if(bitmap != null)
                        imageview.setImageBitmap(bitmap);
                    else
                        imageview.setImageResource(R.drawable.rss_feed_default);
                    // Clearing the tag ends this task's ownership, so the view no longer points to
                    // a finished task.
                    imageview.setTag(null);
                }
            }
        }
    }
}

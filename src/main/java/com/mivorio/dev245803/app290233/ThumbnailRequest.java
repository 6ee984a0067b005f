/*
 * The weak reference lets a view that has left the screen be collected while its request waits;
 * getView then returns null, which ThumbnailLoader checks before setting an image.
 */
package com.mivorio.dev245803.app290233;

import android.widget.ImageView;
import java.lang.ref.WeakReference;

/**
 * One pending dashboard icon: the row position and, held weakly, the view that shows it.
 */
final class ThumbnailRequest {
    final int position;
    private final WeakReference<ImageView> viewReference;

    ThumbnailRequest(ImageView view, int position) {
        this.viewReference = new WeakReference<ImageView>(view);
        this.position = position;
    }

    ImageView getView() {
        return this.viewReference.get();
    }
}

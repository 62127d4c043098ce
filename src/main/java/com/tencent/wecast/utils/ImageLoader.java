/*
 * Loads an image from a path into an ImageView with Glide, tied to the view's lifecycle through
 * Glide.with(imageView), and reports the outcome to an optional LoadListener. A flag picks one of two
 * requests. The GIF request keeps decoded resources in the disk cache. The plain request disables
 * the crossfade animation. Both leave the memory cache on.
 */
package com.tencent.wecast.utils;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class ImageLoader {
    public ImageLoader() {
    }

    public interface LoadListener {
        boolean onResourceReady(Drawable drawable);

        void onLoadFailed(String errorMessage);
    }

    /**
     * listener may be null; both branches then leave success and failure entirely to Glide.
     */
    public static void load(ImageView imageView, String path, boolean isGif, @Nullable final ImageLoader.LoadListener listener) {
        RequestManager requestManager = Glide.with(imageView);
        if(isGif) {
            requestManager.asGif().load(path).diskCacheStrategy(DiskCacheStrategy.RESOURCE).skipMemoryCache(false).listener(new RequestListener<GifDrawable>() {
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                    if(listener != null) {
                        listener.onLoadFailed(e != null?e.getMessage():"null");
                    }

                    // Returning false lets Glide continue its normal failure handling, such as
                    // showing an error placeholder. The listener gets the string "null" when Glide
                    // supplies no exception.
                    return false;
                }

                public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                    if(listener != null) {
                        // The listener's answer goes straight back to Glide: true means it has
                        // handled the drawable, so Glide does not set it on the view.
                        return listener.onResourceReady(resource);
                    } else {
                        return false;
                    }
                }
            }).into(imageView);
        } else {
            requestManager.load(path).dontAnimate().skipMemoryCache(false).listener(new RequestListener<Drawable>() {
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if(listener != null) {
                        listener.onLoadFailed(e != null?e.getMessage():"null");
                    }

                    return false;
                }

                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    if(listener != null) {
                        return listener.onResourceReady(resource);
                    } else {
                        return false;
                    }
                }
            }).into(imageView);
        }

    }
}

package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small working replacement of SmartImageView (no registry serves it): loads the image at a URL
 * off the main thread and shows it; a failed load leaves what was there.
 */
public class SmartImageView extends ImageView {
    private static final ExecutorService loader = Executors.newFixedThreadPool(2);

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(final String url) {
        loader.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fetched again on every call, unlike SmartImageView, which caches images.
                    InputStream in = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bitmap != null) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                    // leave the current image
                }
            }
        });
    }
}

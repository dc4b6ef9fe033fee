/*
 * Fills a notification payload's large-icon and big-picture bitmaps from their URLs and signals
 * completion through one callback. Each setImageBitmap call starts its own thread, which fetches
 * the two images one after the other through loadBitmap and calls onComplete only after both
 * fields are written. That callback is therefore the point where both fields can be read. Two
 * calls for the same payload run on separate threads with no order between them.
 */
package com.zalvovan.pushnotification.notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.util.DLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the payload's large icon and big picture URLs into its bitmaps off the main thread, then calls the
 * listener (on the loading thread). A URL that is empty or doesn't load leaves its bitmap null.
 */
public class ImageLoader
{
    /**
     * Applies to connecting and to each read separately, so it does not limit the total time for
     * one image.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    public interface CompleteListener
    {
        void onComplete();
    }

    public void setImageBitmap(final NotificationPayload payload, final CompleteListener listener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                payload.largeIconBitmap = loadBitmap(payload.largeIconUrl);
                payload.bigPictureBitmap = loadBitmap(payload.bigPictureUrl);
                listener.onComplete();
            }
        }, "PushImageLoader").start();
    }

    private Bitmap loadBitmap(String url)
    {
        if (url == null || url.isEmpty())
        {
            return null;
        }

        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status but 200, including other 2xx codes, gives null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return null;
            }
            try (InputStream in = connection.getInputStream())
            {
                return BitmapFactory.decodeStream(in);
            }
        }
        catch (Exception e)
        {
            DLog.w("Image load failed : " + url + " / " + e);
            return null;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}

package com.lanrinor.punjagitotay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at the given address in the background and shows it in the image view;
 * a failed download leaves the view empty.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView bmImage;

    public DownloadImageTask(ImageView bmImage) {
        this.bmImage = bmImage;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            // Only the first address is read; none, a bad address or a read error ends in null.
            InputStream in = new URL(urls[0]).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Null, which is also given for data that cannot be decoded, keeps the view's current
        // image.
        if (result != null) {
            bmImage.setImageBitmap(result);
        }
    }
}

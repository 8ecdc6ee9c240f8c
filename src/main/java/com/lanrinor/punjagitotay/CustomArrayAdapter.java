/*
 * Binds a list of CustomListItem objects to rows of the simplerow layout, showing each item's name
 * and a 100 by 100 thumbnail. getView reuses recycled rows and chooses where the thumbnail comes
 * from by the item's status. The source can be an app asset, a complete address held in source, or
 * source appended to a fixed image base address.
 */
package com.lanrinor.punjagitotay;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapter extends ArrayAdapter<CustomListItem> {
    private Context context;

    /**
     * Replaced by the constructor argument; getCount and getItem read this list.
     */
    private List<CustomListItem> channels = new ArrayList<CustomListItem>();

    public CustomArrayAdapter(Context context, int textViewResourceId, List<CustomListItem> channels) {
        super(context, textViewResourceId, channels);
        this.context = context;
        this.channels = channels;
    }
    /**
     * Views of the row bound by the latest getView call, reassigned on every call.
     */
    private ImageView thumbnail;
    private TextView name;
    private TextView updatedDate;

    @Override
    public int getCount() {
        return this.channels.size();
    }

    @Override
    public CustomListItem getItem(int index) {
        return this.channels.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater)getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            row = inflater.inflate(R.layout.simplerow,parent, false);
        }

        CustomListItem channel = getItem(position);

        if (channel != null) {

            thumbnail = (ImageView) row.findViewById(R.id.rowimageView);
            name = (TextView) row.findViewById(R.id.rowTextView);
            updatedDate = (TextView) row.findViewById(R.id.rowTextViewDate);

            // A recycled row still shows the previous item's picture, so it is cleared here before
            // the new one is loaded.
            thumbnail.setImageDrawable(null);

            // Status "added" means source is an asset path. Any failure to open or decode it
            // leaves the thumbnail empty.
            if ((channel.status).equalsIgnoreCase("added")) {
                AssetManager mgr = context.getAssets();
                try {
                    InputStream instream = mgr.open(channel.source);
                    Bitmap bitmap = BitmapFactory.decodeStream(instream);
                    instream.close();
                    if (bitmap != null)
                        thumbnail.setImageBitmap(bitmap);
                }
                catch (Exception e) {

                }
            } else if ((channel.status).equalsIgnoreCase("full")) {
                // Status "full" means source is already a complete image address.
                new DownloadImageTask(thumbnail)
                .execute(channel.source);
            } else {
                // Any other status treats source as a path under the image base address.
                String urldisplay = "http://images.example/release/source/" + channel.source;
                new DownloadImageTask(thumbnail)
                .execute(urldisplay);
            }
            // Set to 100 by 100 pixels on every bind, whichever branch loaded the image.
            thumbnail.setLayoutParams(new LinearLayout.LayoutParams(100, 100));
            name.setText(channel.name);

        }
        return row;
    }
}

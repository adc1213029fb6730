/*
 * Shows a list of strings, each a plain name or "name: details", as rows with a thumbnail; in
 * DESIGN mode the text is red when the design file cannot be written. getView inflates a fresh row
 * on every call and fills it through bindItem. A click clears the background of every visible row
 * and records the selected name. On the first click for a position it also loads a thumbnail, and
 * in DESIGN mode appends a summary to the item, then rebinds the row. Thumbnails are cached by
 * list position, not by item text, and getSelectedName returns null until a row has been clicked.
 */
package com.midania.crossstitcheditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class DesignListAdapter extends ArrayAdapter<String> {

    /**
     * DESIGN rows map a name to a design file and its preview image; FILE rows map the name to a
     * file found by name and decode that file itself.
     */
    public enum ListMode {
        DESIGN,
        FILE
    }

    private final Context context;
    private final List<String> items;
    private ListMode mode;
    /**
     * A null value from a failed decode counts as no thumbnail, so clicking that row again retries
     * the decode.
     */
    private HashMap<Integer, Bitmap> thumbnails = new HashMap<>();
    private String selectedName = null;

    public DesignListAdapter(Context context, ListMode mode, List<String> items) {
        super(context, R.layout.design_list_row, items);
        this.context = context;
        this.items = items;
        this.mode = mode;
    }

    private String getDesignName(int position) {
        // Takes the text before the first ": ", so "Rose: 40x40" gives "Rose"; an item with no
        // separator is returned whole.
        return items.get(position).split(": ")[0];
    }

    private boolean hasThumbnail(int position) {
        return thumbnails.get(position) != null;
    }

    private void bindItem(View rowView, int position) {
        // bindItem also rebinds a clicked row, so the click handler sets the selection shade after
        // this call to keep it.
        rowView.setBackgroundColor(Color.WHITE);
        TextView textView = rowView.findViewById(R.id.textViewItem);
        textView.setText(items.get(position));
        if (mode == ListMode.DESIGN) {
            String path = CrossStitchEditorApplication.getDesignFilePath(getDesignName(position));
            File f = new File(path);
            boolean canWrite = f.exists() && f.canWrite();
            // On Android 11 and later, a file that java.io reports as missing or read-only is
            // checked again through the document-file lookup, and writable there counts as
            // writable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!canWrite) {
                    DocumentFile df = CrossStitchEditorApplication.findDocumentFile(path);
                    canWrite = df != null && df.canWrite();
                }
            }
            // FILE rows skip this branch and keep the layout's default text colour.
            textView.setTextColor(canWrite ? Color.DKGRAY : Color.RED);
        }

        ImageView imageView = rowView.findViewById(R.id.imageViewItem);
        if (hasThumbnail(position)) {
            imageView.setImageBitmap(thumbnails.get(position));
        }
        else {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, android.R.drawable.ic_menu_gallery));
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ListView listView = (ListView) parent;
        // convertView is ignored, so a row never carries colour or image state over from another
        // position.
        View rowView = inflater.inflate(R.layout.design_list_row, parent, false);
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getChildAt indexes the visible children, not adapter positions, and returns null
                // past the last one, hence the null check.
                for (int i = 0; i < listView.getCount(); ++i) {
                    View view = listView.getChildAt(i);
                    if (view != null) {
                        view.setBackgroundColor(Color.WHITE);
                    }
                }
                selectedName = getDesignName(position);
                if (!hasThumbnail(position)) {
                    BitmapFactory.Options options = null;
                    File previewFile;
                    if (mode == ListMode.DESIGN){
                        // An item that already reads "name: details" splits into two parts and is
                        // not summarized again; "Rose" becomes "Rose: " plus the summary.
                        if (items.get(position).split(": ").length != 2) {
                            String details = CrossStitchEditorApplication
                                    .summarizeDesignFile(
                                            CrossStitchEditorApplication.getDesignFilePath(selectedName));
                            // This changes the backing list in place; the clicked row shows the
                            // new text only because bindItem runs on it below.
                            items.set(position, items.get(position) + ": " + details);
                        }
                        previewFile = new File(CrossStitchEditorApplication.getPreviewPath(selectedName));
                    }
                    else {
                        previewFile = new File(CrossStitchEditorApplication.findFileByName(selectedName));
                        // The file is decoded at reduced size; the decoder rounds inSampleSize
                        // down to a power of two, so 10 acts as 8 per dimension. DESIGN mode
                        // passes null options and decodes the preview at full size.
                        options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = 10;
                        options.inPurgeable = true;
                    }
                    Bitmap bm = BitmapFactory.decodeFile(previewFile.getAbsolutePath(), options);
                    thumbnails.put(position, bm);
                    // Rebinds the clicked row itself so the new thumbnail and text show without
                    // refreshing the list.
                    bindItem(v, position);
                }
                v.setBackgroundColor(Color.LTGRAY);
            }
        });
        bindItem(rowView, position);
        return rowView;
    }

    public String getSelectedName() {
        return selectedName;
    }

}

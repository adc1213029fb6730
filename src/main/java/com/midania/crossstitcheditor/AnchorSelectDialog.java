/*
 * Lets the user pick one of four anchor corners from a grid of images, for either the beginning or
 * the ending of a line. It stores the choice in the default shared preferences as an "x;y" offset
 * and tells the creating fragment about it. The static helpers read those preferences back and
 * convert between a grid position, the stored offset and an image index. anchorOffsetForIndex and
 * anchorIndexOf must therefore stay inverse to each other and match the order in which
 * getAnchorBitmaps fills its lists.
 */
package com.midania.crossstitcheditor;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class AnchorSelectDialog extends Dialog {
	public enum AnchorSide {
		Beginning,
		Ending
	}

	final AnchorSide side;
	OnAnchorSelectListener listener;
	// Anchor images for the beginning and ending of lines, indexed by anchorIndexOf(side, anchorOffset).
	private static List<Bitmap> beginningBitmaps = new ArrayList<Bitmap>();
	private static List<Bitmap> endingBitmaps = new ArrayList<Bitmap>();

	/**
	 * The fragment must implement OnAnchorSelectListener; otherwise construction fails with a
	 * ClassCastException.
	 */
	public AnchorSelectDialog(final AnchorSide side_, Fragment fragment) {
		super(fragment.getActivity());
		side = side_;
		try {
			listener = (OnAnchorSelectListener) fragment;
		} catch (ClassCastException e) {
			throw new ClassCastException(fragment + " must implement OnLineAnchorSelectDialogListener");
		}
	}

	/**
	 * Maps a grid position to the offset saved for it. Beginning anchors use x 0 or 1 and ending
	 * anchors use x -1 or 0; y is 0 for positions 0 and 1 and 1 for positions 2 and 3. For
	 * example, position 2 gives (0,1) at the beginning and (-1,1) at the ending. Positions outside
	 * 0 to 3 give (0,0).
	 */
	static private Point anchorOffsetForIndex(AnchorSide side, int index) {
		Point point = new Point(0, 0);
		switch (index) {
		case 1:
			if (side == AnchorSide.Beginning) {
				point.x = 1;
			}
			break;
		case 2:
			point.y = 1;
			if (side == AnchorSide.Ending) {
				point.x = -1;
			}
			break;
		case 3:
			point.y = 1;
			if (side == AnchorSide.Beginning) {
				point.x = 1;
			}
			break;
		case 0:
			if (side == AnchorSide.Ending) {
				point.x = -1;
			}
		default:
			break;
		}
		return point;
	}

	/**
	 * Reads a stored "x;y" string. A missing key yields the default "0;0", and a value that does
	 * not split into exactly two parts leaves the point at (0,0).
	 */
	static private Point loadAnchorPoint(String key) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());
		final Point point = new Point();
		final String anchor = prefs.getString(key, "0;0");
		final String components[] = anchor.split(";");
		if (components.length == 2) {
			point.x = Integer.valueOf(components[0]);
			point.y = Integer.valueOf(components[1]);
		}
		return point;
	}

	/**
	 * Decodes the images once into the static lists and reuses them after that; the add order
	 * fixes which image sits at each grid position and index.
	 */
	static private List<Bitmap> getAnchorBitmaps(final AnchorSide side) {
		if (beginningBitmaps.isEmpty()) {
			final Resources resources = CrossStitchEditorApplication.getAppContext().getApplicationContext().getResources();
			beginningBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.beginning_anchor_top_left));
			beginningBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.beginning_anchor_top_right));
			beginningBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.beginning_anchor_bottom_left));
			beginningBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.beginning_anchor_bottom_right));
		}

		if (endingBitmaps.isEmpty()) {
			final Resources resources = CrossStitchEditorApplication.getAppContext().getApplicationContext().getResources();
			endingBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.beginning_anchor_top_right));
			endingBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.ending_anchor_top_left));
			endingBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.beginning_anchor_bottom_right));
			endingBitmaps.add(BitmapFactory.decodeResource(resources, R.drawable.ending_anchor_bottom_left));
		}
		return side == AnchorSide.Beginning ? beginningBitmaps : endingBitmaps;
	}

	public static Point getBeginningAnchor() {
		return loadAnchorPoint("LineBeginningAnchor");
	}

	static public Bitmap getAnchorBitmap(AnchorSide side) {
		final Point anchorOffset = side == AnchorSide.Beginning ? getBeginningAnchor() : getEndingAnchor();
		final int anchorIndex = anchorIndexOf(side, anchorOffset);
		final List<Bitmap> bitmaps = getAnchorBitmaps(side);
		// An offset outside the range that anchorOffsetForIndex produces, such as a stored "5;5"
		// (index 15), gives null instead of throwing.
		if (anchorIndex < 0 || anchorIndex >= bitmaps.size()) return null;

		return bitmaps.get(anchorIndex);
	}

	public static Point getEndingAnchor() {
		return loadAnchorPoint("LineEndingAnchor");
	}

	/**
	 * Inverse of anchorOffsetForIndex: y*2 + x, plus 1 on the ending side to cancel its negative
	 * x. The ending offset (-1,1) gives 2 - 1 + 1 = 2, the same position it was chosen from.
	 */
	private static int anchorIndexOf(AnchorSide side, Point anchorOffset) {
		return anchorOffset.y * 2 + anchorOffset.x + (side == AnchorSide.Ending ? 1 : 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_anchor_selection);

		((TextView)findViewById(R.id.anchorTitle_textView)).setText(side == AnchorSide.Beginning  ? R.string.isPrimaryDirectionLeftToRight : R.string.DesignActivity_set_ending_anchor_title);

		final List<Bitmap> anchorImages = getAnchorBitmaps(side);
		final BitmapAdapter adapter = new BitmapAdapter(getContext(), anchorImages);
		final GridView gridview = findViewById(R.id.anchors_gridView);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Update SharedPreferences
				final Point anchorOffset = anchorOffsetForIndex(side, position);
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AnchorSelectDialog.this.getContext());
				// commit writes synchronously, so getAnchorBitmap and the get*Anchor methods
				// already see the new value when the listener runs.
				prefs.edit().putString(side == AnchorSide.Beginning ? "LineBeginningAnchor" : "LineEndingAnchor", anchorOffset.x + ";" + anchorOffset.y).commit();

				// Notify the caller
				if (listener != null) {
					final ImageView imageView = v.findViewById(R.id.listlineicon);
					// Along with the side and the saved offset, the listener receives the drawable
					// from the tapped cell's image view.
					listener.onAnchorSelected(side, anchorOffset, imageView.getDrawable());
				}

				// Dismiss the dialog
				dismiss();
			}
		});
	}

	public interface OnAnchorSelectListener {
		void onAnchorSelected(AnchorSide side, Point anchorOffset, Drawable drawable);
	}
}

/*
 * Prepares an imported image for conversion into a stitch design and collects the target width and
 * height, colour count, palette, dithering and saturation. The image named by the "image_uri"
 * argument is loaded downsampled and auto-levelled, then shown in a preview where the user can
 * drag a selection. Rotations and flips build up in one Matrix, which renderPreview applies on top
 * of the saturation-adjusted source. Pressing create sends that same matrix, the saturation and a
 * normalised crop rectangle to a CropScaleTask; its onGenerate callback passes a "button_pressed"
 * URI to the attached activity. While keep-aspect is on, edits to the width, the selection or the
 * rotation recompute the height field, and the settings are read from preferences in onCreateView
 * and written back in onPause.
 */
package com.midania.crossstitcheditor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;

public class ImageSettingsFragment extends Fragment implements View.OnClickListener, CropScaleTask.Listener {
	private UriCallback listener;

	/**
	 * Target size read from preferences and capped at 250; recalculateOtherSize uses it only when
	 * the preview has no drawable.
	 */
	private int width = 0;
	private int height = 0;

	/**
	 * Downsampled, auto-levelled image; it stays null without an image URI, and rotate, flip and
	 * saturation changes then do nothing.
	 */
	private Bitmap sourceBitmap = null;

	/**
	 * Starts at 1.0, which matches the seek bar's starting midpoint.
	 */
	private float saturation = 1.0f;

	/**
	 * Created in onCreateView; each rotate or flip is post-concatenated, so the order of presses
	 * matters, and it is never reset during the fragment's view lifetime.
	 */
	private Matrix matrix = null;
	private boolean keepAspect = true;

	/**
	 * Selection in preview-view coordinates as reported by ImageViewSelectable; onClick turns it
	 * into fractions of getImageBounds.
	 */
	private Rect selectionRect = new Rect();

	/**
	 * Largest power of two not above floor(scale), with a minimum of 1: 3.7 gives floor 3 and then
	 * 2, while 0.5 gives 0 and then 1.
	 */
	private static int computeSampleSize(double scale) {
		int max = Integer.highestOneBit((int) Math.floor(scale));
		if (max == 0) max = 1;
		return max;
	}

	/**
	 * The rotation is added to the matrix and the preview is redrawn, and the selection is dropped
	 * because it no longer matches the turned image. With keep-aspect on, the height is recomputed
	 * from the typed width, since a quarter turn swaps the drawable's width and height.
	 */
	private void rotateImage(float degrees) {
		if (sourceBitmap == null)
			return;

		matrix.postRotate(degrees);

		final ImageViewSelectable imageView = getView().findViewById(R.id.preview);
		renderPreview(imageView);
		imageView.resetSelection();
		selectionRect.setEmpty();
		if (keepAspect) {
			final EditText widthInput = getView().findViewById(R.id.sizeX);
			try {
				// The selection was just cleared, so the typed width decides; unparsable text
				// leaves the height as it was.
				int width = selectionRect.isEmpty() ?
						Integer.parseInt(String.valueOf(widthInput.getText())) :
						selectionRect.width();

				recalculateOtherSize(width);
			} catch (NumberFormatException ex) {
				return;
			}
		}
	}

	/**
	 * Mirrors by negative scaling: (-1, 1) flips horizontally. The height is not recomputed
	 * because a flip leaves the dimensions unchanged.
	 */
	private void flipImage(float sx, float sy) {
		if (sourceBitmap == null)
			return;

		matrix.postScale(sx, sy);

		final ImageViewSelectable imageView = getView().findViewById(R.id.preview);
		renderPreview(imageView);
		imageView.resetSelection();
		selectionRect.setEmpty();
	}

	/**
	 * onAttach reads "section_number" and onCreateView parses "image_uri"; imageUri must be
	 * non-null because toString is called on it.
	 */
	public static ImageSettingsFragment newInstance(int sectionNumber, Uri imageUri) {
		ImageSettingsFragment fragment = new ImageSettingsFragment();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		args.putString("image_uri", imageUri.toString());
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Converts the stitch count in the field into a physical length using the application's fabric
	 * count and the locale's unit system; empty or non-numeric text clears the label.
	 */
	private void showUnitLabel(EditText widthInput, TextView unitLabel) {
		try {
			UnitSystem units = UnitSystem.getDefault();

			int actualSize = Integer.parseInt(widthInput.getText().toString());

			unitLabel.setText(CrossStitchEditorApplication.toCountUnits(actualSize, CrossStitchEditorApplication.getFabricCount(), units) + " " + units.name);
		} catch (NumberFormatException ex) {
			unitLabel.setText("");
		}
	}

	/**
	 * Fills the height field in one of three ways. With a drawable and no selection, the
	 * drawable's aspect is used: 200x100 with width 80 gives scale 0.4 and height 40. With a
	 * selection, the caller passes the selection width, and the height is the selection height
	 * divided by (selection width / typed width): a 300x150 selection with typed width 60 gives
	 * scale 5 and height 30. Without a drawable, the stored width and height fields are used.
	 */
	private void recalculateOtherSize(int width) {
		if (getView() == null)
			return;

		ImageView image = getView().findViewById(R.id.preview);
		EditText heightInput = getView().findViewById(R.id.sizeY);

		if (image == null || heightInput == null)
			return;

		Drawable drawable = image.getDrawable();
		if (drawable != null) {
			int height;

			if (selectionRect.isEmpty()) {
				float scale = (float) width / drawable.getBounds().width();
				height = Math.round(drawable.getBounds().height() * scale);
			} else {
				EditText widthInput = getView().findViewById(R.id.sizeX);

				// Can throw NumberFormatException; every caller wraps this method in a catch for
				// it.
				int actualWidth = Integer.parseInt(widthInput.getText().toString());

				float scale = (float) width / actualWidth;
				height = Math.round(selectionRect.height() / scale);
			}
			heightInput.setText(String.valueOf(height));
		} else {
			float scale = (float) width / this.width;
			int height = Math.round(this.height * scale);
			heightInput.setText(String.valueOf(height));
		}
	}

	/**
	 * Rebuilds the preview from sourceBitmap each time, so repeated rotations are not resampled on
	 * top of an already transformed bitmap.
	 */
	private void renderPreview(ImageViewSelectable imageView) {
		Bitmap rendering = BitmapFilters.adjustSaturation(sourceBitmap, saturation);
		final Bitmap transformed = Bitmap.createBitmap(rendering, 0, 0, rendering.getWidth(), rendering.getHeight(), matrix, true);
		imageView.setImageBitmap(transformed);
	}

	/**
	 * Called back by CropScaleTask; the activity recognises the request by the scheme and the
	 * create button's id.
	 */
	@Override
	public void onGenerate() {
		Uri uri = Uri.parse("button_pressed" + ":" + R.id.createButton);
		if (listener != null) {
			listener.onUriPicked(uri);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// With a non-Activity context, listener stays null and onGenerate does nothing.
		if (!(context instanceof Activity))
			return;

		Activity activity = (Activity) context;

		// The host must be a MainActivity as well as a UriCallback.
		MainActivity ma = (MainActivity) activity;
		ma.setTitleForStep(getArguments().getInt("section_number"));

		try {
			listener = (UriCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	/**
	 * Rotate and flip buttons change the matrix. Create validates the sizes, stores them, the
	 * colour count and the dithering mode in the application, saves the design and starts cropping
	 * and scaling off the UI thread.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rotate_left: {
				rotateImage(-90);
				break;
			}
			case R.id.rotate_right: {
				rotateImage(90);
				break;
			}
			case R.id.flip_h: {
				flipImage(-1.0f, 1.0f);
				break;
			}
			case R.id.flip_v: {
				flipImage(1.0f, -1.0f);
				break;
			}
			case R.id.createButton: {
				CrossStitchEditorApplication app = (CrossStitchEditorApplication) getActivity().getApplication();

				try {
					int height = Integer.parseInt(String.valueOf(((EditText) getView().findViewById(R.id.sizeY)).getText()));
					int width = Integer.parseInt(String.valueOf(((EditText) getView().findViewById(R.id.sizeX)).getText()));

					// Zero is sent down the same toast path as non-numeric text.
					if (width == 0 || height == 0)
						throw new NumberFormatException();

					CrossStitchEditorApplication.setHeight(height);
					CrossStitchEditorApplication.setWidth(width);
					// The colour count comes from the spinner item's text; the preferences keep
					// only its position.
					int colorCount = Integer.parseInt(String.valueOf(((Spinner) getView().findViewById(R.id.colorsSpinner)).getSelectedItem().toString()));
					CrossStitchEditorApplication.setMaxColors(colorCount);

					CheckedTextView dithering = getView().findViewById(R.id.use_dithering);
					CrossStitchEditorApplication.setMode(dithering.isChecked() ? Dithering.Algorithm.JarvisJudiceNinke : Dithering.Algorithm.None);

					app.saveDesignAsCurrent();

					DesignView.clearSelection();

					final ImageViewSelectable imageView = getView().findViewById(R.id.preview);

					Rect imageBounds = ImageViewSelectable.getImageBounds(imageView);

					// Example: with image bounds left 10 and width 200, a selection with left 60
					// and width 100 gives cropX 0.25 and cropWidth 0.5.
					float cropX = (float) (selectionRect.left - imageBounds.left) / imageBounds.width();
					float cropY = (float) (selectionRect.top - imageBounds.top) / imageBounds.height();
					float cropWidth = (float) (selectionRect.width()) / imageBounds.width();
					float cropHeight = (float) (selectionRect.height()) / imageBounds.height();

					CropScaleTask task = new CropScaleTask(this, matrix, saturation, new RectF(cropX, cropY, cropX + cropWidth, cropY + cropHeight));
					// The thread-pool executor lets the task run next to other AsyncTasks instead
					// of waiting in the serial queue.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (NumberFormatException ex) {
					Toast.makeText(getContext(), R.string.set_target_size_toast, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_image_settings, container, false);

		SharedPreferences prefs = ((CrossStitchEditorApplication) getActivity().getApplicationContext()).getPreferences();

		matrix = new Matrix();

		height = prefs.getInt("height", 100);
		width = prefs.getInt("width", 100);
		keepAspect = prefs.getBoolean("aspect", true);

		// The cap matches the 1 to 250 range allowed by the input filters.
		height = Math.min(height, 250);
		width = Math.min(width, 250);

		Button button = rootView.findViewById(R.id.createButton);
		button.setOnClickListener(this);

		final EditText widthInput = rootView.findViewById(R.id.sizeX);
		widthInput.setFilters(new InputFilter[]{new RangeInputFilter(1, 250)});

		final EditText heightInput = rootView.findViewById(R.id.sizeY);
		heightInput.setFilters(new InputFilter[]{new RangeInputFilter(1, 250)});

		Spinner spinner = rootView.findViewById(R.id.colorsSpinner);
		spinner.setSelection(prefs.getInt("colorCount", 2));

		final CheckedTextView dithering = rootView.findViewById(R.id.use_dithering);
		// The checked state is toggled here by hand on each click.
		dithering.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckedTextView cb = (CheckedTextView) v;
				cb.toggle();
			}
		});
		dithering.setChecked(prefs.getBoolean("useDithering", false));

		Spinner paletteSpinner = rootView.findViewById(R.id.paletteSpinner);
		paletteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The palette is saved as soon as it is selected, and again in onPause.
				prefs.edit().putInt("colorPalette", pos).commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		paletteSpinner.setSelection(prefs.getInt("colorPalette", 0));

		final ImageViewSelectable imageView = rootView.findViewById(R.id.preview);
		imageView.setOnUpCallback(new ImageViewSelectable.OnUpCallback() {
			@Override
			public void onUp(Rect rect) {
				// A selection makes its own width the basis for the height while keep-aspect is
				// on.
				selectionRect = rect;

				EditText widthInput = getView().findViewById(R.id.sizeX);
				if (widthInput == null)
					return;

				if (imageView.getDrawable() != null && keepAspect) {
					try {
						int width = selectionRect.isEmpty() ?
								Integer.parseInt(String.valueOf(widthInput.getText())) :
								selectionRect.width();

						recalculateOtherSize(width);
					} catch (NumberFormatException ex) {
						return;
					}
				}
			}
		});

		final CheckedTextView keepAspectCheckbox = rootView.findViewById(R.id.keepAspect);
		keepAspectCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new state is the inverse of the current check. While keep-aspect is on, the
				// height field is disabled and its range filter is removed, so computed height
				// text is not passed through RangeInputFilter.
				keepAspect = !keepAspectCheckbox.isChecked();

				keepAspectCheckbox.setChecked(keepAspect);
				heightInput.setEnabled(!keepAspect);

				heightInput.setFilters(keepAspect ? new InputFilter[]{} : new InputFilter[]{new RangeInputFilter(1, 250)});

				if (keepAspect && imageView.getDrawable() != null) {
					try {
						int width = selectionRect.isEmpty() ?
								Integer.parseInt(String.valueOf(widthInput.getText())) :
								selectionRect.width();

						recalculateOtherSize(width);
					} catch (NumberFormatException ex) {
						return;
					}
				}
			}
		});

		keepAspectCheckbox.setEnabled(true);
		keepAspectCheckbox.setChecked(keepAspect);
		heightInput.setEnabled(!keepAspect);

		button = rootView.findViewById(R.id.rotate_left);
		button.setOnClickListener(this);

		button = rootView.findViewById(R.id.rotate_right);
		button.setOnClickListener(this);

		button = rootView.findViewById(R.id.flip_v);
		button.setOnClickListener(this);

		button = rootView.findViewById(R.id.flip_h);
		button.setOnClickListener(this);

		Bundle args = getArguments();
		if (args != null) {
			Uri uri = Uri.parse(args.getString("image_uri"));
			// With an empty URI, the fragment switches to a plain-size mode: colour count, aspect
			// and dithering are disabled and off, the height is editable, and the transform
			// buttons are hidden.
			if (imageView == null || uri.compareTo(Uri.EMPTY) == 0) {
				spinner.setEnabled(false);
				keepAspectCheckbox.setChecked(false);
				keepAspectCheckbox.setEnabled(false);
				keepAspect = false;

				dithering.setEnabled(false);
				dithering.setChecked(false);

				heightInput.setEnabled(true);

				rootView.findViewById(R.id.buttons).setVisibility(View.INVISIBLE);
			} else {
				try {
					sourceBitmap = loadBitmap(uri);
					sourceBitmap = BitmapFilters.autoLevels(sourceBitmap);

					imageView.setImageBitmap(sourceBitmap);

					dithering.setEnabled(true);

					if (keepAspect) {
						heightInput.setFilters(new InputFilter[]{});

						// Example: width 100 and a 600x400 bitmap give scale 0.1667 and height 67.
						float scale = (float) width / sourceBitmap.getWidth();

						int height = Math.round(sourceBitmap.getHeight() * scale);

						heightInput.setText(String.valueOf(height));
					}
				} catch (Exception ex) {
					CrossStitchEditorApplication app = (CrossStitchEditorApplication) getActivity().getApplication();

					CrossStitchEditorApplication.showToast(Gravity.CENTER, getString(R.string.unsupported_message));
				}
			}
		}

		final SeekBar saturationSeekBar = rootView.findViewById(R.id.zoomSeekBar);
		final float saturationMid = saturationSeekBar.getMax() * 0.5f;
		saturationSeekBar.setProgress((int) saturationMid);
		saturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (sourceBitmap == null)
					return;

				// Ignores changes that do not come from the user.
				if (!fromUser || progress < 0 || progress > seekBar.getMax())
					return;

				// At the midpoint the saturation is 1.0. Each step below it changes it by 0.05,
				// and each step above by 0.5. The result goes to adjustSaturation.
				float step = progress <= saturationMid ? 0.05f : 0.5f;
				// Example with max 100, so midpoint 50: progress 40 gives 0.05*(-10)+1 = 0.5, and
				// progress 52 gives 0.5*2+1 = 2.0.
				saturation = step * (progress - saturationMid) + 1.0f;

				final ImageViewSelectable imageView = getView().findViewById(R.id.preview);
				renderPreview(imageView);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		final TextView sizeXUnit = rootView.findViewById(R.id.sizeXUnit);
		// Each width edit refreshes the unit label and, with keep-aspect on, the height.
		widthInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				showUnitLabel(widthInput, sizeXUnit);

				if (imageView.getDrawable() != null && keepAspect) {
					try {
						int width = selectionRect.isEmpty() ?
								Integer.parseInt(String.valueOf(s)) :
								selectionRect.width();

						recalculateOtherSize(width);
					} catch (NumberFormatException ex) {
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}
		});

		final TextView sizeYUnit = rootView.findViewById(R.id.sizeYUnit);
		heightInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				showUnitLabel(heightInput, sizeYUnit);
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}
		});

		// The width is set after the watchers are attached, so this call triggers the keep-aspect
		// height computation; only without keep-aspect is the stored height written directly.
		widthInput.setText(String.valueOf(width));
		if (!keepAspect)
			heightInput.setText(String.valueOf(height));

		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the listener makes a later onGenerate a no-op.
		listener = null;
	}

	/**
	 * Hides the keyboard, ignoring any exception from that, and saves the settings. An unparsable
	 * width skips both size keys, while an unparsable height keeps the width that was already
	 * written.
	 */
	@Override
	public void onPause() {
		super.onPause();

		SharedPreferences settings = ((CrossStitchEditorApplication) getActivity().getApplicationContext()).getPreferences();
		View view = getView();

		try {
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		} catch (Exception e) {
		}

		Spinner paletteSpinner = view.findViewById(R.id.paletteSpinner);
		settings.edit().putInt("colorPalette", paletteSpinner.getSelectedItemPosition()).commit();

		Spinner spinner = view.findViewById(R.id.colorsSpinner);
		settings.edit().putInt("colorCount", spinner.getSelectedItemPosition()).commit();

		try {
			EditText widthInput = view.findViewById(R.id.sizeX);
			settings.edit().putInt("width", Integer.parseInt(widthInput.getText().toString())).commit();

			EditText heightInput = view.findViewById(R.id.sizeY);
			settings.edit().putInt("height", Integer.parseInt(heightInput.getText().toString())).commit();
		} catch (NumberFormatException ex) {
		}

		ImageView imageView = view.findViewById(R.id.preview);
		// Aspect and dithering are saved only when there is a preview image, so the plain-size
		// mode, which forces them off, leaves the stored choices intact.
		if (imageView.getDrawable() != null) {
			CheckedTextView keepAspectCheckbox = view.findViewById(R.id.keepAspect);
			settings.edit().putBoolean("aspect", keepAspectCheckbox.isChecked()).commit();

			CheckedTextView dithering = view.findViewById(R.id.use_dithering);
			settings.edit().putBoolean("useDithering", dithering.isChecked()).commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The unit labels are recomputed from the current fabric count and locale on every resume.
		final EditText heightInput = getView().findViewById(R.id.sizeY);
		TextView sizeYUnit = getView().findViewById(R.id.sizeYUnit);
		showUnitLabel(heightInput, sizeYUnit);

		final EditText widthInput = getView().findViewById(R.id.sizeX);
		TextView sizeXUnit = getView().findViewById(R.id.sizeXUnit);
		showUnitLabel(widthInput, sizeXUnit);
	}

	/**
	 * Decodes in two passes, reading the stream twice because the bounds pass consumes it. The
	 * first pass reads only the size, and the second decodes with a power-of-two sample size. The
	 * ratio uses integer division: 1900/600 gives 3, then a sample size of 2, so the result is
	 * about 950 pixels on its long side.
	 */
	public final Bitmap loadBitmap(Uri path) throws IOException {
		InputStream input = getActivity().getContentResolver().openInputStream(path);
		BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
		onlyBoundsOptions.inJustDecodeBounds = true;
		onlyBoundsOptions.inDither = true;
		onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
		final int MAX_SIZE = 600;
		BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
		input.close();

		// A size of -1 means the stream could not be decoded, and the method returns null.
		if ((onlyBoundsOptions.outWidth == -1)
				|| (onlyBoundsOptions.outHeight == -1))
			return null;

		int maxDim = onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth ?
				onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

		double ratio = (maxDim > MAX_SIZE ? (maxDim / MAX_SIZE)
				: 1.0);

		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inSampleSize = computeSampleSize(ratio);

		bitmapOptions.inDither = true;//optional
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		input = getActivity().getContentResolver().openInputStream(path);
		Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
		input.close();
		return bitmap;
	}
}

/*
 * Lets the user pick the stitch type (cross, half left, half right) and the marking mode for a
 * GridPoint passed in through setStitch. Both choices are saved in the default shared preferences
 * under StitchType and StitchTypeMode. The static getters read them back, with Cross and area
 * marking as defaults. Each radio click saves the choice and calls updateLabel, which rebuilds the
 * label and reports the type to the host through StitchTypeListener.
 */
package com.midania.crossstitcheditor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

public class StitchTypeFragment extends Fragment
{
  /**
   * Maps each radio button id to the stitch type it selects. onCreateView walks this table to
   * check and wire the buttons.
   */
  private static final Pair<Integer, GridPoint.StitchType>[] buttonTypePairs=new Pair[]{
          Pair.create(R.id.StitchTypeCross, GridPoint.StitchType.Cross),
          Pair.create(R.id.StitchTypeHalfLeft, GridPoint.StitchType.HalfLeft ),
          Pair.create(R.id.StitchTypeHalfRight, GridPoint.StitchType.HalfRight)
  };
  public enum MarkMode {
    MARK_STITCH, MARK_AREA
  }

  private View rootView = null;
  /**
   * Must be set through setStitch before onCreateView. Otherwise the view comes back unwired and
   * the label is never set.
   */
  private GridPoint stitch = null;
  private StitchTypeListener listener;

  public static MarkMode getStitchMode() {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());
    // The mode string is written from CompletenessMode names and read back with MarkMode.valueOf.
    // Both enums must therefore keep the constant names MARK_STITCH and MARK_AREA.
    return MarkMode.valueOf(sp.getString("StitchTypeMode", CompletenessModeDialogFragment.CompletenessMode.MARK_AREA.toString()));
  }

  public static GridPoint.StitchType getStitchType() {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());
    return GridPoint.StitchType.valueOf(sp.getString("StitchType", GridPoint.StitchType.Cross.toString()));
  }

  /**
   * Builds the type text, then ", ", then the mode text. A half right stitch in area mode joins
   * the StitchHalfRight and StitchInBlock strings. Does nothing before the view exists.
   */
  private void updateLabel() {

    if (rootView == null)
      return;

    String text = "";

    switch (stitch.type) {
      case Cross:
        text = getContext().getResources().getString(R.string.StitchAccept);
        break;
      case HalfRight:
        text = getContext().getResources().getString(R.string.StitchHalfRight);
        break;
      case HalfLeft:
        text = getContext().getResources().getString(R.string.StitchHalfLeft);
        break;
    }
    text += ", ";
    switch (getStitchMode()) {
      case MARK_STITCH:
        text += getContext().getResources().getString(R.string.StitchReject);
        break;
      case MARK_AREA:
        text += getContext().getResources().getString(R.string.StitchInBlock);
        break;
    }

    TextView label =  rootView.findViewById(R.id.StitchTypeLabel);
    label.setText(text);

    // The listener is set in onAttach only when the context is an Activity.
    this.listener.onStitchTypeChanged(stitch.type);
  }

  public void setStitch(GridPoint stitch) {
    this.stitch = stitch;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if ( !(context instanceof Activity) )
      return;

    Activity activity = (Activity)context;

    try {
      this.listener = (StitchTypeListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException("Activity must implement StitchTypeChangedCallback.");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_stitchtype, container, false);
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());

    if (this.stitch == null) {
      Log.i("Stitch Error", "Stitch is null!");
      return rootView;
    }

    // The saved type overwrites the stitch's own type, so the panel opens on the last choice.
    this.stitch.type = getStitchType();

    for (int i=0; i<buttonTypePairs.length; i++) {

      final Pair<Integer, GridPoint.StitchType> pair = buttonTypePairs[i];
      final RadioButton button = rootView.findViewById(pair.first);
      button.setChecked( this.stitch.type == pair.second );
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Acts only when the click leaves the button checked.
          if (((RadioButton) v).isChecked()) {
            StitchTypeFragment.this.stitch.type = pair.second;
            sp.edit().putString("StitchType", StitchTypeFragment.this.stitch.type.toString()).commit();
            StitchTypeFragment.this.updateLabel();
          }
        }
      });
    }

    MarkMode markMode = getStitchMode();

    final RadioButton stitchModeButton = rootView.findViewById(R.id.StitchModeStitch);
    stitchModeButton.setChecked( markMode == MarkMode.MARK_STITCH );
    stitchModeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(((RadioButton)v).isChecked()) {
          // Stores the mode name and refreshes the label, which reads the mode back through
          // getStitchMode.
          sp.edit().putString("StitchTypeMode", CompletenessModeDialogFragment.CompletenessMode.MARK_STITCH.toString()).commit();
          StitchTypeFragment.this.updateLabel();
        }

      }
    });

    final RadioButton areaModeButton = rootView.findViewById(R.id.StitchModeArea);
    areaModeButton.setChecked( markMode == MarkMode.MARK_AREA );
    areaModeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(((RadioButton)v).isChecked()) {
          sp.edit().putString("StitchTypeMode", CompletenessModeDialogFragment.CompletenessMode.MARK_AREA.toString()).commit();
          StitchTypeFragment.this.updateLabel();
        }

      }
    });

    // Sets the initial label and reports the restored type to the listener.
    updateLabel();
    return rootView;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so that later label updates do not reach a detached activity.
    listener = null;
  }

  public interface StitchTypeListener {
    void onStitchTypeChanged(GridPoint.StitchType type);
  }
}

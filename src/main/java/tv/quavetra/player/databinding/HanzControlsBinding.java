/*
 * Holds typed references to a player controls layout under a FrameLayout root. Six views use
 * Media3 UI ids: two TextViews, two LinearLayouts, an ImageButton and a DefaultTimeBar. Seven more
 * use the app's own ids, including a TextureView. Both inflate overloads inflate the layout and
 * pass its root to bind, which resolves all thirteen descendants in a fixed order and throws on
 * the first one missing. A holder exists only when every view is present and of its declared type,
 * since the generic lookup casts on assignment.
 */
package tv.quavetra.player.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.DefaultTimeBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.quavetra.player.R;

public final class HanzControlsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView exoDuration;

  @NonNull
  public final LinearLayout exoFfwd;

  @NonNull
  public final ImageButton exoPlayPause;

  @NonNull
  public final TextView exoPosition;

  /**
   * DefaultTimeBar comes from the Media3 UI library, so the layout must place that class, or a
   * subclass of it, under exo_progress.
   */
  @NonNull
  public final DefaultTimeBar exoProgress;

  @NonNull
  public final LinearLayout exoRew;

  @NonNull
  public final TextView nextBtn;

  @NonNull
  public final LinearLayout optBar;

  @NonNull
  public final LinearLayout prevBox;

  @NonNull
  public final FrameLayout prevFrame;

  /**
   * Only the TextureView reference is kept here, and nothing in this class attaches a surface
   * listener or a player to it.
   */
  @NonNull
  public final TextureView prevSurf;

  @NonNull
  public final TextView prevTime;

  @NonNull
  public final FrameLayout prevWrap;

  private HanzControlsBinding(@NonNull FrameLayout rootView, @NonNull TextView exoDuration,
      @NonNull LinearLayout exoFfwd, @NonNull ImageButton exoPlayPause,
      @NonNull TextView exoPosition, @NonNull DefaultTimeBar exoProgress,
      @NonNull LinearLayout exoRew, @NonNull TextView nextBtn, @NonNull LinearLayout optBar,
      @NonNull LinearLayout prevBox, @NonNull FrameLayout prevFrame,
      @NonNull TextureView prevSurf, @NonNull TextView prevTime, @NonNull FrameLayout prevWrap) {
    this.rootView = rootView;
    this.exoDuration = exoDuration;
    this.exoFfwd = exoFfwd;
    this.exoPlayPause = exoPlayPause;
    this.exoPosition = exoPosition;
    this.exoProgress = exoProgress;
    this.exoRew = exoRew;
    this.nextBtn = nextBtn;
    this.optBar = optBar;
    this.prevBox = prevBox;
    this.prevFrame = prevFrame;
    this.prevSurf = prevSurf;
    this.prevTime = prevTime;
    this.prevWrap = prevWrap;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HanzControlsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HanzControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attachToRoot false, so bind receives the layout root. The
    // parent only supplies layout params, and the root is attached to it by hand below.
    View root = inflater.inflate(R.layout.hanz_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HanzControlsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // The exo_ ids belong to androidx.media3.ui.R, not the app's R, so these views must be
      // declared in the layout under Media3's own id names for the lookups to match.
      id = androidx.media3.ui.R.id.exo_duration;
      TextView exoDuration = ViewBindings.findChildViewById(rootView, id);
      if (exoDuration == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_ffwd;
      LinearLayout exoFfwd = ViewBindings.findChildViewById(rootView, id);
      if (exoFfwd == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_play_pause;
      ImageButton exoPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (exoPlayPause == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_position;
      TextView exoPosition = ViewBindings.findChildViewById(rootView, id);
      if (exoPosition == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_progress;
      DefaultTimeBar exoProgress = ViewBindings.findChildViewById(rootView, id);
      if (exoProgress == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_rew;
      LinearLayout exoRew = ViewBindings.findChildViewById(rootView, id);
      if (exoRew == null) {
        break missingId;
      }

      // From here on the ids come from the app's R. The search still follows field order, so a
      // missing nextBtn is reported only if all six Media3 views were found.
      id = R.id.nextBtn;
      TextView nextBtn = ViewBindings.findChildViewById(rootView, id);
      if (nextBtn == null) {
        break missingId;
      }

      id = R.id.optBar;
      LinearLayout optBar = ViewBindings.findChildViewById(rootView, id);
      if (optBar == null) {
        break missingId;
      }

      id = R.id.prevBox;
      LinearLayout prevBox = ViewBindings.findChildViewById(rootView, id);
      if (prevBox == null) {
        break missingId;
      }

      id = R.id.prevFrame;
      FrameLayout prevFrame = ViewBindings.findChildViewById(rootView, id);
      if (prevFrame == null) {
        break missingId;
      }

      id = R.id.prevSurf;
      TextureView prevSurf = ViewBindings.findChildViewById(rootView, id);
      if (prevSurf == null) {
        break missingId;
      }

      id = R.id.prevTime;
      TextView prevTime = ViewBindings.findChildViewById(rootView, id);
      if (prevTime == null) {
        break missingId;
      }

      id = R.id.prevWrap;
      FrameLayout prevWrap = ViewBindings.findChildViewById(rootView, id);
      if (prevWrap == null) {
        break missingId;
      }

      // The root cast runs after every child lookup, so a layout whose root is not a FrameLayout
      // fails with ClassCastException rather than with the missing-view message.
      return new HanzControlsBinding((FrameLayout) rootView, exoDuration, exoFfwd, exoPlayPause,
          exoPosition, exoProgress, exoRew, nextBtn, optBar, prevBox, prevFrame, prevSurf, prevTime,
          prevWrap);
    }
    // getResourceName resolves ids from either R class, so the message names whichever of the
    // thirteen lookups failed first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

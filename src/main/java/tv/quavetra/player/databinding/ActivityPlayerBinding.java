/*
 * Binds the views of R.layout.activity_player to typed fields: a media3 PlayerView plus image
 * views, text views, linear layouts and a nested FrameLayout. inflate builds the layout, and bind
 * resolves all eighteen views by id, in a fixed order. bind either returns a complete binding or
 * throws a NullPointerException naming the first missing id. The constructor is private, so no
 * binding can exist with a null field, and getRoot hands back the outer FrameLayout.
 */
package tv.quavetra.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.quavetra.player.R;

public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. bind casts the inflated root to FrameLayout, so the
   * layout's outermost element must be one.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView busyBg;

  @NonNull
  public final FrameLayout busyBox;

  @NonNull
  public final ImageView busyLogo;

  @NonNull
  public final TextView busyMsg;

  @NonNull
  public final TextView busyRetry;

  @NonNull
  public final TextView busyTitle;

  @NonNull
  public final TextView fitBtn;

  @NonNull
  public final LinearLayout nextBox;

  @NonNull
  public final TextView nextCancel;

  @NonNull
  public final TextView nextName;

  @NonNull
  public final TextView nextNow;

  @NonNull
  public final TextView nextPlay;

  @NonNull
  public final TextView optHint;

  @NonNull
  public final LinearLayout optList;

  @NonNull
  public final LinearLayout optPanel;

  @NonNull
  public final TextView optTitle;

  @NonNull
  public final TextView playTitle;

  @NonNull
  public final PlayerView playerView;

  /**
   * Only bind calls this, and only once all eighteen views are known to be non-null.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull ImageView busyBg,
      @NonNull FrameLayout busyBox, @NonNull ImageView busyLogo, @NonNull TextView busyMsg,
      @NonNull TextView busyRetry, @NonNull TextView busyTitle, @NonNull TextView fitBtn,
      @NonNull LinearLayout nextBox, @NonNull TextView nextCancel, @NonNull TextView nextName,
      @NonNull TextView nextNow, @NonNull TextView nextPlay, @NonNull TextView optHint,
      @NonNull LinearLayout optList, @NonNull LinearLayout optPanel, @NonNull TextView optTitle,
      @NonNull TextView playTitle, @NonNull PlayerView playerView) {
    this.rootView = rootView;
    this.busyBg = busyBg;
    this.busyBox = busyBox;
    this.busyLogo = busyLogo;
    this.busyMsg = busyMsg;
    this.busyRetry = busyRetry;
    this.busyTitle = busyTitle;
    this.fitBtn = fitBtn;
    this.nextBox = nextBox;
    this.nextCancel = nextCancel;
    this.nextName = nextName;
    this.nextNow = nextNow;
    this.nextPlay = nextPlay;
    this.optHint = optHint;
    this.optList = optList;
    this.optPanel = optPanel;
    this.optTitle = optTitle;
    this.playTitle = playTitle;
    this.playerView = playerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no container, so the root is built detached and with no parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only shapes the root's layout params, because attach is always false
    // in this call. attachToParent true then adds the root by hand, which needs parent to be
    // non-null.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be named in the exception.
    int id;
    // Lookups run top to bottom, and any null breaks out to the throw with id still set. If busyBg
    // and busyBox are found but busyLogo is not, the loop of checks stops there, and the later
    // views, down to playerView, are never looked up.
    missingId: {
      id = R.id.busyBg;
      // findChildViewById is generic, so the cast to the declared type happens at each assignment.
      // A view with the right id but a different class throws ClassCastException here, not the
      // missing-view exception.
      ImageView busyBg = ViewBindings.findChildViewById(rootView, id);
      if (busyBg == null) {
        break missingId;
      }

      id = R.id.busyBox;
      FrameLayout busyBox = ViewBindings.findChildViewById(rootView, id);
      if (busyBox == null) {
        break missingId;
      }

      id = R.id.busyLogo;
      ImageView busyLogo = ViewBindings.findChildViewById(rootView, id);
      if (busyLogo == null) {
        break missingId;
      }

      id = R.id.busyMsg;
      TextView busyMsg = ViewBindings.findChildViewById(rootView, id);
      if (busyMsg == null) {
        break missingId;
      }

      id = R.id.busyRetry;
      TextView busyRetry = ViewBindings.findChildViewById(rootView, id);
      if (busyRetry == null) {
        break missingId;
      }

      id = R.id.busyTitle;
      TextView busyTitle = ViewBindings.findChildViewById(rootView, id);
      if (busyTitle == null) {
        break missingId;
      }

      id = R.id.fitBtn;
      TextView fitBtn = ViewBindings.findChildViewById(rootView, id);
      if (fitBtn == null) {
        break missingId;
      }

      id = R.id.nextBox;
      LinearLayout nextBox = ViewBindings.findChildViewById(rootView, id);
      if (nextBox == null) {
        break missingId;
      }

      id = R.id.nextCancel;
      TextView nextCancel = ViewBindings.findChildViewById(rootView, id);
      if (nextCancel == null) {
        break missingId;
      }

      id = R.id.nextName;
      TextView nextName = ViewBindings.findChildViewById(rootView, id);
      if (nextName == null) {
        break missingId;
      }

      id = R.id.nextNow;
      TextView nextNow = ViewBindings.findChildViewById(rootView, id);
      if (nextNow == null) {
        break missingId;
      }

      id = R.id.nextPlay;
      TextView nextPlay = ViewBindings.findChildViewById(rootView, id);
      if (nextPlay == null) {
        break missingId;
      }

      id = R.id.optHint;
      TextView optHint = ViewBindings.findChildViewById(rootView, id);
      if (optHint == null) {
        break missingId;
      }

      id = R.id.optList;
      LinearLayout optList = ViewBindings.findChildViewById(rootView, id);
      if (optList == null) {
        break missingId;
      }

      id = R.id.optPanel;
      LinearLayout optPanel = ViewBindings.findChildViewById(rootView, id);
      if (optPanel == null) {
        break missingId;
      }

      id = R.id.optTitle;
      TextView optTitle = ViewBindings.findChildViewById(rootView, id);
      if (optTitle == null) {
        break missingId;
      }

      id = R.id.playTitle;
      TextView playTitle = ViewBindings.findChildViewById(rootView, id);
      if (playTitle == null) {
        break missingId;
      }

      id = R.id.playerView;
      // Looked up last, so a message naming playerView means every other view in this layout was
      // found.
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      // The root cast happens only after all eighteen lookups pass.
      return new ActivityPlayerBinding((FrameLayout) rootView, busyBg, busyBox, busyLogo, busyMsg,
          busyRetry, busyTitle, fitBtn, nextBox, nextCancel, nextName, nextNow, nextPlay, optHint,
          optList, optPanel, optTitle, playTitle, playerView);
    }
    // The numeric id becomes its package:type/entry resource name, so the exception text shows the
    // id as written in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

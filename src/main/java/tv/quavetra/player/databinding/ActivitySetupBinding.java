/*
 * Holds typed references to the setup layout's views: a ScrollView root and fifteen descendants,
 * namely four EditTexts, three LinearLayouts and eight TextViews. Both inflate overloads inflate
 * the layout and pass its root to bind, which can also take a root inflated elsewhere. bind
 * resolves every descendant by id in a fixed order and constructs the holder only once all fifteen
 * are found. The fields are public and final, so callers read the views directly and cannot
 * reassign them.
 */
package tv.quavetra.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.quavetra.player.R;

public final class ActivitySetupBinding implements ViewBinding {
  /**
   * getRoot returns this view, and every other field is a descendant of it that bind found.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView adultBtn;

  @NonNull
  public final LinearLayout boxM3u;

  @NonNull
  public final LinearLayout boxXtream;

  @NonNull
  public final TextView clearHistBtn;

  @NonNull
  public final LinearLayout extraBox;

  @NonNull
  public final EditText inHost;

  @NonNull
  public final EditText inM3u;

  @NonNull
  public final EditText inPass;

  @NonNull
  public final EditText inUser;

  @NonNull
  public final TextView oneConnNote;

  @NonNull
  public final TextView reloadBtn;

  @NonNull
  public final TextView saveBtn;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView typeM3u;

  @NonNull
  public final TextView typeXtream;

  /**
   * The constructor is private, so bind is the only way to create a holder and its null checks
   * cannot be skipped.
   */
  private ActivitySetupBinding(@NonNull ScrollView rootView, @NonNull TextView adultBtn,
      @NonNull LinearLayout boxM3u, @NonNull LinearLayout boxXtream,
      @NonNull TextView clearHistBtn, @NonNull LinearLayout extraBox, @NonNull EditText inHost,
      @NonNull EditText inM3u, @NonNull EditText inPass, @NonNull EditText inUser,
      @NonNull TextView oneConnNote, @NonNull TextView reloadBtn, @NonNull TextView saveBtn,
      @NonNull TextView statusText, @NonNull TextView typeM3u, @NonNull TextView typeXtream) {
    this.rootView = rootView;
    this.adultBtn = adultBtn;
    this.boxM3u = boxM3u;
    this.boxXtream = boxXtream;
    this.clearHistBtn = clearHistBtn;
    this.extraBox = extraBox;
    this.inHost = inHost;
    this.inM3u = inM3u;
    this.inPass = inPass;
    this.inUser = inUser;
    this.oneConnNote = oneConnNote;
    this.reloadBtn = reloadBtn;
    this.saveBtn = saveBtn;
    this.statusText = statusText;
    this.typeM3u = typeM3u;
    this.typeXtream = typeXtream;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater) {
    // This form passes a null parent with attachToParent false, so the root gets no parent layout
    // params and stays detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed whatever attachToParent says, so inflate returns the layout root rather than
    // the parent. addView then attaches the root only when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetupBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run in field order, starting with adultBtn, so when several views are absent only
      // the first one is reported.
      id = R.id.adultBtn;
      TextView adultBtn = ViewBindings.findChildViewById(rootView, id);
      if (adultBtn == null) {
        break missingId;
      }

      id = R.id.boxM3u;
      LinearLayout boxM3u = ViewBindings.findChildViewById(rootView, id);
      if (boxM3u == null) {
        break missingId;
      }

      id = R.id.boxXtream;
      LinearLayout boxXtream = ViewBindings.findChildViewById(rootView, id);
      if (boxXtream == null) {
        break missingId;
      }

      id = R.id.clearHistBtn;
      TextView clearHistBtn = ViewBindings.findChildViewById(rootView, id);
      if (clearHistBtn == null) {
        break missingId;
      }

      id = R.id.extraBox;
      LinearLayout extraBox = ViewBindings.findChildViewById(rootView, id);
      if (extraBox == null) {
        break missingId;
      }

      id = R.id.inHost;
      EditText inHost = ViewBindings.findChildViewById(rootView, id);
      if (inHost == null) {
        break missingId;
      }

      id = R.id.inM3u;
      EditText inM3u = ViewBindings.findChildViewById(rootView, id);
      if (inM3u == null) {
        break missingId;
      }

      id = R.id.inPass;
      EditText inPass = ViewBindings.findChildViewById(rootView, id);
      if (inPass == null) {
        break missingId;
      }

      id = R.id.inUser;
      EditText inUser = ViewBindings.findChildViewById(rootView, id);
      if (inUser == null) {
        break missingId;
      }

      id = R.id.oneConnNote;
      TextView oneConnNote = ViewBindings.findChildViewById(rootView, id);
      if (oneConnNote == null) {
        break missingId;
      }

      id = R.id.reloadBtn;
      TextView reloadBtn = ViewBindings.findChildViewById(rootView, id);
      if (reloadBtn == null) {
        break missingId;
      }

      id = R.id.saveBtn;
      TextView saveBtn = ViewBindings.findChildViewById(rootView, id);
      if (saveBtn == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.typeM3u;
      TextView typeM3u = ViewBindings.findChildViewById(rootView, id);
      if (typeM3u == null) {
        break missingId;
      }

      id = R.id.typeXtream;
      TextView typeXtream = ViewBindings.findChildViewById(rootView, id);
      if (typeXtream == null) {
        break missingId;
      }

      // The cast is first checked here, so a root that is not a ScrollView passes every lookup and
      // only then throws ClassCastException.
      return new ActivitySetupBinding((ScrollView) rootView, adultBtn, boxM3u, boxXtream,
          clearHistBtn, extraBox, inHost, inM3u, inPass, inUser, oneConnNote, reloadBtn, saveBtn,
          statusText, typeM3u, typeXtream);
    }
    // getResourceName turns the kept id into its full package:type/entry name. For example, if
    // adultBtn through inHost are found and inPass is missing, the message names the id/inPass
    // entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to a wide card's views: a LinearLayout root and five descendants, namely
 * an ImageView, a ProgressBar and three TextViews. It has the same fields as the poster card but
 * is inflated from its own layout. bind resolves the descendants by id and fails fast with a
 * NullPointerException naming the first one absent.
 */
package tv.quavetra.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.quavetra.player.R;

public final class ItemCardWideBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView badge;

  /**
   * This is always the same LinearLayout as rootView and getRoot, because bind assigns it from the
   * root instead of searching for it.
   */
  @NonNull
  public final LinearLayout cardRoot;

  @NonNull
  public final ImageView poster;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private ItemCardWideBinding(@NonNull LinearLayout rootView, @NonNull TextView badge,
      @NonNull LinearLayout cardRoot, @NonNull ImageView poster, @NonNull ProgressBar progressBar,
      @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.badge = badge;
    this.cardRoot = cardRoot;
    this.poster = poster;
    this.progressBar = progressBar;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCardWideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCardWideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching, so the returned view is the card root. addView
    // attaches it only when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_card_wide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCardWideBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.badge;
      TextView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      // The root is not looked up, because findChildViewById only searches below it, so it is cast
      // directly. This cast, not the one in the return, is where a root that is not a LinearLayout
      // first throws.
      LinearLayout cardRoot = (LinearLayout) rootView;

      id = R.id.poster;
      ImageView poster = ViewBindings.findChildViewById(rootView, id);
      if (poster == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ItemCardWideBinding((LinearLayout) rootView, badge, cardRoot, poster, progressBar,
          subtitle, title);
    }
    // The message names the resource of the lookup that failed. For example, with badge and poster
    // found but progressBar absent, it names the id/progressBar entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

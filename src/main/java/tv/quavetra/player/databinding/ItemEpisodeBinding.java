/*
 * Holds typed references to an episode row: a LinearLayout root, also exposed as epRoot, and two
 * TextViews found by id. bind checks the two lookups in order and throws NullPointerException
 * naming the first one absent.
 */
package tv.quavetra.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.quavetra.player.R;

public final class ItemEpisodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout epRoot;

  @NonNull
  public final TextView epSub;

  @NonNull
  public final TextView epTitle;

  private ItemEpisodeBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout epRoot,
      @NonNull TextView epSub, @NonNull TextView epTitle) {
    this.rootView = rootView;
    this.epRoot = epRoot;
    this.epSub = epSub;
    this.epTitle = epTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so bind gets the row root. With attachToParent true, the parent
    // must be non-null for addView to succeed.
    View root = inflater.inflate(R.layout.item_episode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEpisodeBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // epRoot is the root itself, cast before any lookup, so a root that is not a LinearLayout
      // throws ClassCastException before either TextView is searched for. findChildViewById would
      // not match the root anyway, since it only searches descendants.
      LinearLayout epRoot = (LinearLayout) rootView;

      id = R.id.epSub;
      TextView epSub = ViewBindings.findChildViewById(rootView, id);
      if (epSub == null) {
        break missingId;
      }

      id = R.id.epTitle;
      TextView epTitle = ViewBindings.findChildViewById(rootView, id);
      if (epTitle == null) {
        break missingId;
      }

      return new ItemEpisodeBinding((LinearLayout) rootView, epRoot, epSub, epTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds six views of R.layout.activity_series, two RecyclerViews, an ImageView and three
 * TextViews, under a LinearLayout root. inflate builds the layout and passes it to bind, which
 * finds each view by id in a fixed order. bind then either builds the binding through the private
 * constructor or throws, naming the first id it could not find.
 */
package tv.quavetra.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.quavetra.player.R;

public final class ActivitySeriesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView episodes;

  @NonNull
  public final TextView favBtn;

  @NonNull
  public final ImageView poster;

  @NonNull
  public final RecyclerView seasons;

  @NonNull
  public final TextView seriesMeta;

  @NonNull
  public final TextView seriesTitle;

  /**
   * Private, so every instance comes from bind with all six views already found.
   */
  private ActivitySeriesBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView episodes,
      @NonNull TextView favBtn, @NonNull ImageView poster, @NonNull RecyclerView seasons,
      @NonNull TextView seriesMeta, @NonNull TextView seriesTitle) {
    this.rootView = rootView;
    this.episodes = episodes;
    this.favBtn = favBtn;
    this.poster = poster;
    this.seasons = seasons;
    this.seriesMeta = seriesMeta;
    this.seriesTitle = seriesTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySeriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySeriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_series, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySeriesBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be named in the exception.
    int id;
    // A null at any step breaks out with id left at that view. For example, if episodes is found
    // but favBtn is not, the message names favBtn and the last four lookups never run.
    missingId: {
      id = R.id.episodes;
      RecyclerView episodes = ViewBindings.findChildViewById(rootView, id);
      if (episodes == null) {
        break missingId;
      }

      id = R.id.favBtn;
      TextView favBtn = ViewBindings.findChildViewById(rootView, id);
      if (favBtn == null) {
        break missingId;
      }

      id = R.id.poster;
      ImageView poster = ViewBindings.findChildViewById(rootView, id);
      if (poster == null) {
        break missingId;
      }

      id = R.id.seasons;
      RecyclerView seasons = ViewBindings.findChildViewById(rootView, id);
      if (seasons == null) {
        break missingId;
      }

      id = R.id.seriesMeta;
      TextView seriesMeta = ViewBindings.findChildViewById(rootView, id);
      if (seriesMeta == null) {
        break missingId;
      }

      id = R.id.seriesTitle;
      TextView seriesTitle = ViewBindings.findChildViewById(rootView, id);
      if (seriesTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException once all six ids
      // are found.
      return new ActivitySeriesBinding((LinearLayout) rootView, episodes, favBtn, poster, seasons,
          seriesMeta, seriesTitle);
    }
    // Converts the numeric id to its package:type/entry name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

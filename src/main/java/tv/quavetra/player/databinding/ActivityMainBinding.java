/*
 * Gives the main screen typed references to its views, so callers need no repeated id lookups.
 * inflate builds R.layout.activity_main and passes the root to bind. bind finds each required view
 * by its id, in a fixed order, and then either builds the binding or throws, naming the first id
 * it could not find. Instances come only from bind, so a binding that exists holds every one of
 * its views.
 */
package tv.quavetra.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.quavetra.player.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The whole inflated layout, reachable only through getRoot. bind casts it to FrameLayout, so a
   * layout whose root is another class fails there with a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView categories;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final RecyclerView grid;

  @NonNull
  public final LinearLayout loadingBox;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final TextView navHome;

  @NonNull
  public final TextView navLive;

  @NonNull
  public final TextView navMovies;

  @NonNull
  public final TextView navSearch;

  @NonNull
  public final TextView navSeries;

  @NonNull
  public final TextView navSettings;

  @NonNull
  public final TextView pageTitle;

  @NonNull
  public final TextView retryBtn;

  @NonNull
  public final EditText searchInput;

  private ActivityMainBinding(@NonNull
      FrameLayout rootView, @NonNull RecyclerView categories,
      @NonNull TextView emptyText, @NonNull RecyclerView grid, @NonNull LinearLayout loadingBox,
      @NonNull TextView loadingText, @NonNull TextView navHome, @NonNull TextView navLive,
      @NonNull TextView navMovies, @NonNull TextView navSearch, @NonNull TextView navSeries,
      @NonNull TextView navSettings, @NonNull TextView pageTitle, @NonNull TextView retryBtn,
      @NonNull EditText searchInput) {
    this.rootView = rootView;
    this.categories = categories;
    this.emptyText = emptyText;
    this.grid = grid;
    this.loadingBox = loadingBox;
    this.loadingText = loadingText;
    this.navHome = navHome;
    this.navLive = navLive;
    this.navMovies = navMovies;
    this.navSearch = navSearch;
    this.navSeries = navSeries;
    this.navSettings = navSettings;
    this.pageTitle = pageTitle;
    this.retryBtn = retryBtn;
    this.searchInput = searchInput;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params for the root from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params that fit it. Attaching is always
    // false here, and the view is added by hand below. Passing attachToParent as true therefore
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be named in the exception.
    int id;
    // The first null lookup breaks out of this block and skips the rest. For example, if
    // categories and emptyText are found but grid is not, id is left at R.id.grid and control
    // falls to the throw after the block.
    missingId: {
      id = R.id.categories;
      RecyclerView categories = ViewBindings.findChildViewById(rootView, id);
      if (categories == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.grid;
      RecyclerView grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      id = R.id.loadingBox;
      LinearLayout loadingBox = ViewBindings.findChildViewById(rootView, id);
      if (loadingBox == null) {
        break missingId;
      }

      id = R.id.loadingText;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.navHome;
      TextView navHome = ViewBindings.findChildViewById(rootView, id);
      if (navHome == null) {
        break missingId;
      }

      id = R.id.navLive;
      TextView navLive = ViewBindings.findChildViewById(rootView, id);
      if (navLive == null) {
        break missingId;
      }

      id = R.id.navMovies;
      TextView navMovies = ViewBindings.findChildViewById(rootView, id);
      if (navMovies == null) {
        break missingId;
      }

      id = R.id.navSearch;
      TextView navSearch = ViewBindings.findChildViewById(rootView, id);
      if (navSearch == null) {
        break missingId;
      }

      id = R.id.navSeries;
      TextView navSeries = ViewBindings.findChildViewById(rootView, id);
      if (navSeries == null) {
        break missingId;
      }

      id = R.id.navSettings;
      TextView navSettings = ViewBindings.findChildViewById(rootView, id);
      if (navSettings == null) {
        break missingId;
      }

      id = R.id.pageTitle;
      TextView pageTitle = ViewBindings.findChildViewById(rootView, id);
      if (pageTitle == null) {
        break missingId;
      }

      id = R.id.retryBtn;
      TextView retryBtn = ViewBindings.findChildViewById(rootView, id);
      if (retryBtn == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeed. The cast of the root comes after the id
      // checks, so a missing view is reported before a wrong root type.
      return new ActivityMainBinding((FrameLayout) rootView,
          categories, emptyText, grid, loadingBox, loadingText, navHome, navLive, navMovies,
          navSearch, navSeries, navSettings, pageTitle, retryBtn, searchInput);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message names
    // the layout id instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

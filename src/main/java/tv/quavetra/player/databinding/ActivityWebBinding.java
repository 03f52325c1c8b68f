/*
 * Holds typed references to the web screen's views: a FrameLayout root, a WebView, a LinearLayout,
 * an ImageView and three TextViews. Both inflate overloads end in bind, which finds all six
 * descendants by id and throws NullPointerException naming the first one missing. A returned
 * holder therefore has every field set to a view of its declared type.
 */
package tv.quavetra.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.quavetra.player.R;

public final class ActivityWebBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView busyLogo;

  @NonNull
  public final TextView busyMsg;

  @NonNull
  public final TextView busyRetry;

  @NonNull
  public final TextView busyServer;

  /**
   * This field is found by id like the others, and the binding only keeps the reference without
   * configuring the WebView.
   */
  @NonNull
  public final WebView web;

  @NonNull
  public final LinearLayout webBusy;

  private ActivityWebBinding(@NonNull FrameLayout rootView, @NonNull ImageView busyLogo,
      @NonNull TextView busyMsg, @NonNull TextView busyRetry, @NonNull TextView busyServer,
      @NonNull WebView web, @NonNull LinearLayout webBusy) {
    this.rootView = rootView;
    this.busyLogo = busyLogo;
    this.busyMsg = busyMsg;
    this.busyRetry = busyRetry;
    this.busyServer = busyServer;
    this.web = web;
    this.webBusy = webBusy;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false, so the parent only shapes the root's layout params. With
    // attachToParent true, a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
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

      id = R.id.busyServer;
      TextView busyServer = ViewBindings.findChildViewById(rootView, id);
      if (busyServer == null) {
        break missingId;
      }

      // ViewBindings.findChildViewById skips the view it is given, so a root that itself carries
      // one of these ids would not satisfy the lookup.
      id = R.id.web;
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      id = R.id.webBusy;
      LinearLayout webBusy = ViewBindings.findChildViewById(rootView, id);
      if (webBusy == null) {
        break missingId;
      }

      // The root cast comes after all the lookups, so a root that is not a FrameLayout throws
      // ClassCastException only once every child has been found.
      return new ActivityWebBinding((FrameLayout) rootView, busyLogo, busyMsg, busyRetry,
          busyServer, web, webBusy);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

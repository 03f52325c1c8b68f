/*
 * Holds typed references to the server screen's views: a ScrollView root with one EditText and
 * three TextViews beneath it. Both inflate overloads inflate the layout and hand its root to bind,
 * and bind can also be called on a root that was inflated elsewhere. bind looks up each child by
 * id and builds the final holder only when all four are present, so a returned holder never has a
 * null field.
 */
package tv.quavetra.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.quavetra.player.R;

public final class ActivityServerBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText inServer;

  @NonNull
  public final TextView saveServer;

  @NonNull
  public final TextView serverStatus;

  @NonNull
  public final TextView testServer;

  private ActivityServerBinding(@NonNull ScrollView rootView, @NonNull EditText inServer,
      @NonNull TextView saveServer, @NonNull TextView serverStatus, @NonNull TextView testServer) {
    this.rootView = rootView;
    this.inServer = inServer;
    this.saveServer = saveServer;
    this.serverStatus = serverStatus;
    this.testServer = testServer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityServerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // This always inflates with attachToRoot false, so the parent only supplies layout params and
    // the layout root is what comes back. Attaching is done by hand below, and passing
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_server, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServerBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.inServer;
      EditText inServer = ViewBindings.findChildViewById(rootView, id);
      if (inServer == null) {
        break missingId;
      }

      id = R.id.saveServer;
      TextView saveServer = ViewBindings.findChildViewById(rootView, id);
      if (saveServer == null) {
        break missingId;
      }

      id = R.id.serverStatus;
      TextView serverStatus = ViewBindings.findChildViewById(rootView, id);
      if (serverStatus == null) {
        break missingId;
      }

      id = R.id.testServer;
      TextView testServer = ViewBindings.findChildViewById(rootView, id);
      if (testServer == null) {
        break missingId;
      }

      return new ActivityServerBinding((ScrollView) rootView, inServer, saveServer, serverStatus,
          testServer);
    }
    // id still holds the first id whose lookup failed. For example, if inServer is found but
    // saveServer is missing, the message ends in the package:id/saveServer resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the extend-scope layout so callers get typed references to its root container and its
 * circular progress indicator. Either inflate overload builds the view tree from the layout
 * resource and hands it to bind. bind looks up the one required child and either returns a binding
 * or throws.
 */
package app.login.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import app.account.login.core.LoginIds;
import app.account.login.core.LoginLayouts;

public final class ExtendScopeBinding {
  public final FrameLayout rootView;

  public final FrameLayout layoutContainer;

  public final CircularProgressIndicator loginProgress;

  public ExtendScopeBinding(FrameLayout rootView,
      FrameLayout layoutContainer,
      CircularProgressIndicator loginProgress) {
    this.rootView = rootView;
    this.layoutContainer = layoutContainer;
    this.loginProgress = loginProgress;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static ExtendScopeBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ExtendScopeBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false lets the parent supply layout parameters only. Attaching
    // is done separately below, so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(LoginLayouts.activity_extend_scope, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ExtendScopeBinding bind(View rootView) {
    // Throws with the resource name of the first required view that is missing.
    int id;
    missingId: {
      // The container is the root itself, not a lookup. A root that is not a FrameLayout therefore
      // fails here with ClassCastException before the progress indicator is searched for.
      FrameLayout layoutContainer = (FrameLayout) rootView;

      id = LoginIds.vrtlogin_login_progress;
      CircularProgressIndicator loginProgress = rootView.findViewById(id);
      if (loginProgress == null) {
        break missingId;
      }

      return new ExtendScopeBinding((FrameLayout) rootView, layoutContainer, loginProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

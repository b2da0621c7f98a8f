/*
 * Gives typed access to the finish-login screen under a ConstraintLayout root: a cancel button, a
 * web view, and a circular and a linear progress indicator. inflate turns the layout resource into
 * a view tree and passes it to bind. bind finds each required child by id in a fixed order and
 * stops at the first one that is absent. The root is cast only after all four views are found.
 */
package app.login.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import app.account.login.core.LoginIds;
import app.account.login.core.LoginLayouts;

public final class FinishLoginBinding {
  public final ConstraintLayout rootView;

  public final ImageButton buttonCancel;

  public final WebView finishWebview;

  public final CircularProgressIndicator initProgress;

  public final LinearProgressIndicator webProgress;

  public FinishLoginBinding(ConstraintLayout rootView,
      ImageButton buttonCancel, WebView finishWebview,
      CircularProgressIndicator initProgress,
      LinearProgressIndicator webProgress) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.finishWebview = finishWebview;
    this.initProgress = initProgress;
    this.webProgress = webProgress;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static FinishLoginBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FinishLoginBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Attach is false here, so the parent contributes only layout parameters and the view is added
    // explicitly below. Passing attachToParent as true therefore needs a non-null parent.
    View root = inflater.inflate(LoginLayouts.activity_finish_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FinishLoginBinding bind(View rootView) {
    // Throws with the resource name of the first required view that is missing.
    int id;
    missingId: {
      id = LoginIds.vrtlogin_button_cancel;
      ImageButton buttonCancel = rootView.findViewById(id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_finish_webview;
      WebView finishWebview = rootView.findViewById(id);
      if (finishWebview == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_init_progress;
      CircularProgressIndicator initProgress = rootView.findViewById(id);
      if (initProgress == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_web_proggress;
      LinearProgressIndicator webProgress = rootView.findViewById(id);
      if (webProgress == null) {
        break missingId;
      }

      // Reaching this point means every lookup succeeded. A root that is not a ConstraintLayout
      // throws ClassCastException here rather than the missing-view exception.
      return new FinishLoginBinding((ConstraintLayout) rootView, buttonCancel, finishWebview,
          initProgress, webProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

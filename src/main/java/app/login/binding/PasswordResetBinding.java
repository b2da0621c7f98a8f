/*
 * Holds typed references to the views of the password-reset layout, so callers can reach them
 * without repeated lookups. Callers either inflate the layout, optionally attaching it to a
 * parent, or pass an already inflated tree to bind. Both paths end in bind, which builds the
 * binding or throws, naming the first required id it could not find. The root must be a
 * ScrollView, and the container field refers to that same root object.
 */
package app.login.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.account.login.core.LoginIds;
import app.account.login.core.LoginLayouts;

public final class PasswordResetBinding {
  @NonNull
  public final ScrollView rootView;

  @NonNull
  public final ImageButton buttonCancel;

  @NonNull
  public final Button buttonRequestAgain;

  @NonNull
  public final Button buttonReturn;

  @NonNull
  public final ImageView imageProfile;

  @NonNull
  public final ScrollView vrtloginLayoutContainer;

  @NonNull
  public final TextView textForgotten;

  @NonNull
  public final TextView textResult;

  public PasswordResetBinding(@NonNull ScrollView rootView, @NonNull ImageButton buttonCancel,
      @NonNull Button buttonRequestAgain, @NonNull Button buttonReturn,
      @NonNull ImageView imageProfile, @NonNull ScrollView layoutContainer,
      @NonNull TextView textForgotten, @NonNull TextView textResult) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonRequestAgain = buttonRequestAgain;
    this.buttonReturn = buttonReturn;
    this.imageProfile = imageProfile;
    // The container is the root view itself, so this field and rootView hold the same object.
    this.vrtloginLayoutContainer = layoutContainer;
    this.textForgotten = textForgotten;
    this.textResult = textResult;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PasswordResetBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflated root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PasswordResetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // done below by hand, so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(LoginLayouts.activity_password_reset, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PasswordResetBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = LoginIds.vrtlogin_button_cancel;
      ImageButton buttonCancel = rootView.findViewById(id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_button_requestagain;
      Button buttonRequestAgain = rootView.findViewById(id);
      if (buttonRequestAgain == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_button_return;
      Button buttonReturn = rootView.findViewById(id);
      if (buttonReturn == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_image_vrtprofile;
      ImageView imageProfile = rootView.findViewById(id);
      if (imageProfile == null) {
        break missingId;
      }

      // No lookup is made here because the root doubles as the container. A root of another type
      // fails this cast with a ClassCastException instead of producing the missing-view error.
      ScrollView layoutContainer = (ScrollView) rootView;

      id = LoginIds.vrtlogin_text_forgotten;
      TextView textForgotten = rootView.findViewById(id);
      if (textForgotten == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_text_result;
      TextView textResult = rootView.findViewById(id);
      if (textResult == null) {
        break missingId;
      }

      return new PasswordResetBinding((ScrollView) rootView, buttonCancel, buttonRequestAgain,
          buttonReturn, imageProfile, layoutContainer, textForgotten, textResult);
    }
    // This line is reached only through a break, so id holds the lookup that failed. For example,
    // if the return button is absent, id is still vrtlogin_button_return, and its full resource
    // name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

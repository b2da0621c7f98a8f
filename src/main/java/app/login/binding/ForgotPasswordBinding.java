/*
 * Binds the forgot-password layout to typed fields under a ScrollView root: cancel, request-reset
 * and return buttons, an email input with its layout and label, a profile image, a Lottie welcome
 * animation and three text views. Either inflate overload builds the tree from the layout resource
 * and passes it to bind. bind checks eleven child ids in sequence and builds the binding only if
 * each one is present. The container field and the root field refer to the same ScrollView.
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

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.account.login.core.LoginIds;
import app.account.login.core.LoginLayouts;

public final class ForgotPasswordBinding {
  public final ScrollView rootView;

  public final ImageButton buttonCancel;

  public final Button buttonRequestreset;

  public final Button buttonReturn;

  public final TextInputEditText vrtloginEditEmail;

  public final ImageView imageProfile;

  public final LottieAnimationView imageWelcome;

  public final TextInputLayout vrtloginInputEmail;

  public final TextView labelEmail;

  public final ScrollView vrtloginLayoutContainer;

  public final TextView textForgotten;

  public final TextView textProposehelp;

  public final TextView textSendemail;

  public ForgotPasswordBinding(ScrollView rootView, ImageButton buttonCancel,
      Button buttonRequestreset, Button buttonReturn,
      TextInputEditText editEmail, ImageView imageProfile,
      LottieAnimationView imageWelcome, TextInputLayout inputEmail,
      TextView labelEmail, ScrollView layoutContainer,
      TextView textForgotten, TextView textProposehelp,
      TextView textSendemail) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonRequestreset = buttonRequestreset;
    this.buttonReturn = buttonReturn;
    // Several fields carry a vrtlogin prefix while the matching constructor parameters do not.
    // Pairs are matched by position, not by name.
    this.vrtloginEditEmail = editEmail;
    this.imageProfile = imageProfile;
    this.imageWelcome = imageWelcome;
    this.vrtloginInputEmail = inputEmail;
    this.labelEmail = labelEmail;
    this.vrtloginLayoutContainer = layoutContainer;
    this.textForgotten = textForgotten;
    this.textProposehelp = textProposehelp;
    this.textSendemail = textSendemail;
  }

  public ScrollView getRoot() {
    return rootView;
  }

  public static ForgotPasswordBinding inflate(LayoutInflater inflater) {
    // With no parent, the inflated root gets no parent-derived layout parameters and is never
    // attached.
    return inflate(inflater, null, false);
  }

  public static ForgotPasswordBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Attach is false here, so the parent only supplies layout parameters and adding happens
    // explicitly below. attachToParent true therefore requires a non-null parent.
    View root = inflater.inflate(LoginLayouts.activity_forgot_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ForgotPasswordBinding bind(View rootView) {
    // Throws with the resource name of the first required view that is missing.
    int id;
    missingId: {
      id = LoginIds.vrtlogin_button_cancel;
      ImageButton buttonCancel = rootView.findViewById(id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_button_requestreset;
      Button buttonRequestreset = rootView.findViewById(id);
      if (buttonRequestreset == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_button_return;
      Button buttonReturn = rootView.findViewById(id);
      if (buttonReturn == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_edit_email;
      TextInputEditText editEmail = rootView.findViewById(id);
      if (editEmail == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_image_vrtprofile;
      ImageView imageProfile = rootView.findViewById(id);
      if (imageProfile == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_image_welcome;
      // findViewById's result is cast to the declared type. A view of another class under this id
      // fails with ClassCastException instead of the missing-view exception.
      LottieAnimationView imageWelcome = rootView.findViewById(id);
      if (imageWelcome == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_input_email;
      TextInputLayout inputEmail = rootView.findViewById(id);
      if (inputEmail == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_label_email;
      TextView labelEmail = rootView.findViewById(id);
      if (labelEmail == null) {
        break missingId;
      }

      // The container is the root itself, so there is no null check. Because the cast sits
      // mid-sequence, a root that is not a ScrollView throws ClassCastException only after the
      // first eight views have been found.
      ScrollView layoutContainer = (ScrollView) rootView;

      id = LoginIds.vrtlogin_text_forgotten;
      TextView textForgotten = rootView.findViewById(id);
      if (textForgotten == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_text_proposehelp;
      TextView textProposehelp = rootView.findViewById(id);
      if (textProposehelp == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_text_sendemail;
      TextView textSendemail = rootView.findViewById(id);
      if (textSendemail == null) {
        break missingId;
      }

      return new ForgotPasswordBinding((ScrollView) rootView, buttonCancel, buttonRequestreset,
          buttonReturn, editEmail, imageProfile, imageWelcome, inputEmail, labelEmail,
          layoutContainer, textForgotten, textProposehelp, textSendemail);
    }
    // getResourceName throws Resources.NotFoundException if the id has no name in the root's
    // resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

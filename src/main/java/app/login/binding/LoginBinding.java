/*
 * Binds the main login layout to typed fields under a NestedScrollView root. It covers four
 * buttons, email and password inputs with layouts and labels, an "or" label and divider, a button
 * row, a profile image, a progress indicator and two text views. inflate creates the tree from the
 * layout resource and passes it to bind. bind resolves seventeen child ids in order and returns a
 * binding only when each is found, otherwise throwing for the first one missing. The root is cast
 * to NestedScrollView for both rootView and the container field.
 */
package app.login.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.account.login.core.LoginIds;
import app.account.login.core.LoginLayouts;

public final class LoginBinding {
  public final NestedScrollView rootView;

  public final ImageButton buttonCancel;

  public final Button buttonEmailpass;

  public final Button buttonNoprofileyet;

  public final Button buttonPasswordforgotten;

  /**
   * Set from the unprefixed editEmail parameter. Prefixed fields here pair with their parameters
   * by position, not by name.
   */
  public final TextInputEditText vrtloginEditEmail;

  public final TextInputEditText vrtloginEditPassword;

  public final ImageView imageProfile;

  public final TextInputLayout vrtloginInputEmail;

  public final TextInputLayout vrtloginInputPassword;

  public final TextView labelEmail;

  public final TextView labelOr;

  public final TextView labelPassword;

  public final LinearLayout vrtloginLayoutButtons;

  public final NestedScrollView vrtloginLayoutContainer;

  /**
   * Typed as a plain View, so any view class under its id satisfies the lookup.
   */
  public final View lineOr;

  public final CircularProgressIndicator loginProgress;

  public final TextView textConnect;

  public final TextView textNoposting;

  public LoginBinding(NestedScrollView rootView, ImageButton buttonCancel,
      Button buttonEmailpass, Button buttonNoprofileyet,
      Button buttonPasswordforgotten, TextInputEditText editEmail,
      TextInputEditText editPassword, ImageView imageProfile,
      TextInputLayout inputEmail, TextInputLayout inputPassword,
      TextView labelEmail, TextView labelOr, TextView labelPassword,
      LinearLayout layoutButtons, NestedScrollView layoutContainer,
      View lineOr, CircularProgressIndicator loginProgress,
      TextView textConnect, TextView textNoposting) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonEmailpass = buttonEmailpass;
    this.buttonNoprofileyet = buttonNoprofileyet;
    this.buttonPasswordforgotten = buttonPasswordforgotten;
    this.vrtloginEditEmail = editEmail;
    this.vrtloginEditPassword = editPassword;
    this.imageProfile = imageProfile;
    this.vrtloginInputEmail = inputEmail;
    this.vrtloginInputPassword = inputPassword;
    this.labelEmail = labelEmail;
    this.labelOr = labelOr;
    this.labelPassword = labelPassword;
    this.vrtloginLayoutButtons = layoutButtons;
    this.vrtloginLayoutContainer = layoutContainer;
    this.lineOr = lineOr;
    this.loginProgress = loginProgress;
    this.textConnect = textConnect;
    this.textNoposting = textNoposting;
  }

  public NestedScrollView getRoot() {
    return rootView;
  }

  public static LoginBinding inflate(LayoutInflater inflater) {
    // Without a parent, the inflated root gets no parent-derived layout parameters and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  public static LoginBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Attach is false so the parent only lends layout parameters, and the explicit addView below
    // attaches it. attachToParent true therefore requires a non-null parent.
    View root = inflater.inflate(LoginLayouts.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LoginBinding bind(View rootView) {
    // Throws with the resource name of the first required view that is missing.
    int id;
    missingId: {
      id = LoginIds.vrtlogin_button_cancel;
      ImageButton buttonCancel = rootView.findViewById(id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_button_emailpass;
      Button buttonEmailpass = rootView.findViewById(id);
      if (buttonEmailpass == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_button_noprofileyet;
      Button buttonNoprofileyet = rootView.findViewById(id);
      if (buttonNoprofileyet == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_button_passwordforgotton;
      Button buttonPasswordforgotten = rootView.findViewById(id);
      if (buttonPasswordforgotten == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_edit_email;
      TextInputEditText editEmail = rootView.findViewById(id);
      if (editEmail == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_edit_password;
      TextInputEditText editPassword = rootView.findViewById(id);
      if (editPassword == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_image_vrtprofile;
      ImageView imageProfile = rootView.findViewById(id);
      if (imageProfile == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_input_email;
      TextInputLayout inputEmail = rootView.findViewById(id);
      if (inputEmail == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_input_password;
      TextInputLayout inputPassword = rootView.findViewById(id);
      if (inputPassword == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_label_email;
      TextView labelEmail = rootView.findViewById(id);
      if (labelEmail == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_label_or;
      TextView labelOr = rootView.findViewById(id);
      if (labelOr == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_label_password;
      TextView labelPassword = rootView.findViewById(id);
      if (labelPassword == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_layout_buttons;
      LinearLayout layoutButtons = rootView.findViewById(id);
      if (layoutButtons == null) {
        break missingId;
      }

      // The container is the root itself, so there is no null check. The cast sits mid-sequence,
      // so a root that is not a NestedScrollView throws ClassCastException after thirteen views
      // were already found.
      NestedScrollView layoutContainer = (NestedScrollView) rootView;

      id = LoginIds.vrtlogin_line_or;
      View lineOr = rootView.findViewById(id);
      if (lineOr == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_login_progress;
      CircularProgressIndicator loginProgress = rootView.findViewById(id);
      if (loginProgress == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_text_connect;
      TextView textConnect = rootView.findViewById(id);
      if (textConnect == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_text_noposting;
      TextView textNoposting = rootView.findViewById(id);
      if (textNoposting == null) {
        break missingId;
      }

      // Every lookup succeeded. Arguments must follow the constructor's parameter order exactly,
      // since several neighbours share a type and a swap would still compile.
      return new LoginBinding((NestedScrollView) rootView, buttonCancel, buttonEmailpass,
          buttonNoprofileyet, buttonPasswordforgotten, editEmail, editPassword, imageProfile,
          inputEmail, inputPassword, labelEmail, labelOr, labelPassword, layoutButtons,
          layoutContainer, lineOr, loginProgress, textConnect, textNoposting);
    }
    // getResourceName throws Resources.NotFoundException if the id has no name in the root's
    // resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

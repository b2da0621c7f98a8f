/*
 * Gives typed access to the social-account linking layout under a ScrollView root. It covers five
 * buttons, email and password inputs with their layouts and labels, a profile image, a progress
 * indicator, a site form, a social-button frame and three text views. inflate produces the view
 * tree from the layout resource and hands it to bind, which resolves eighteen child ids in a fixed
 * order and either returns a binding or throws. Fields are public final and set once by the
 * constructor, so a binding keeps pointing at the same views.
 */
package app.login.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.account.login.core.LoginIds;
import app.account.login.core.LoginLayouts;

public final class LinkSocialAccountBinding {
  public final ScrollView rootView;

  public final ImageButton buttonCancel;

  public final Button buttonCreatepassword;

  /**
   * Filled from the buttonEmailpass parameter. Several fields carry the vrtlogin prefix while
   * their parameters do not, so match them by constructor order rather than by name.
   */
  public final Button vrtloginButtonEmailpass;

  public final Button buttonPasswordforgotton;

  public final Button buttonReturn;

  public final TextInputEditText editEmail;

  public final TextInputEditText vrtloginEditPassword;

  public final ImageView imageProfile;

  public final TextInputLayout inputEmail;

  public final TextInputLayout vrtloginInputPassword;

  public final TextView labelEmail;

  public final TextView labelPassword;

  public final ScrollView vrtloginLayoutContainer;

  public final CircularProgressIndicator linkProgress;

  public final ConstraintLayout siteForm;

  /**
   * Typed as a FrameLayout, not a Button, so the lookup accepts only a view of that class under
   * its id.
   */
  public final FrameLayout vrtloginSocialButton;

  public final TextView textExplain;

  public final TextView textLink;

  public final TextView unsupportedaccountText;

  public LinkSocialAccountBinding(ScrollView rootView, ImageButton buttonCancel,
      Button buttonCreatepassword, Button buttonEmailpass,
      Button buttonPasswordforgotton, Button buttonReturn,
      TextInputEditText editEmail, TextInputEditText editPassword,
      ImageView imageProfile, TextInputLayout inputEmail,
      TextInputLayout inputPassword, TextView labelEmail,
      TextView labelPassword, ScrollView layoutContainer,
      CircularProgressIndicator linkProgress, ConstraintLayout siteForm,
      FrameLayout socialButton, TextView textExplain, TextView textLink,
      TextView unsupportedaccountText) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonCreatepassword = buttonCreatepassword;
    this.vrtloginButtonEmailpass = buttonEmailpass;
    this.buttonPasswordforgotton = buttonPasswordforgotton;
    this.buttonReturn = buttonReturn;
    this.editEmail = editEmail;
    this.vrtloginEditPassword = editPassword;
    this.imageProfile = imageProfile;
    this.inputEmail = inputEmail;
    this.vrtloginInputPassword = inputPassword;
    this.labelEmail = labelEmail;
    this.labelPassword = labelPassword;
    this.vrtloginLayoutContainer = layoutContainer;
    this.linkProgress = linkProgress;
    this.siteForm = siteForm;
    this.vrtloginSocialButton = socialButton;
    this.textExplain = textExplain;
    this.textLink = textLink;
    this.unsupportedaccountText = unsupportedaccountText;
  }

  public ScrollView getRoot() {
    return rootView;
  }

  public static LinkSocialAccountBinding inflate(LayoutInflater inflater) {
    // With a null parent, the root gets no parent-derived layout parameters and stays unattached.
    return inflate(inflater, null, false);
  }

  public static LinkSocialAccountBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Attach is false so the parent only lends layout parameters, and the explicit addView below
    // does the attaching. attachToParent true therefore needs a non-null parent.
    View root = inflater.inflate(LoginLayouts.activity_link_social_acount, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LinkSocialAccountBinding bind(View rootView) {
    // Throws with the resource name of the first required view that is missing.
    int id;
    missingId: {
      id = LoginIds.vrtlogin_button_cancel;
      ImageButton buttonCancel = rootView.findViewById(id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_button_createpassword;
      Button buttonCreatepassword = rootView.findViewById(id);
      if (buttonCreatepassword == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_button_emailpass;
      Button buttonEmailpass = rootView.findViewById(id);
      if (buttonEmailpass == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_button_passwordforgotton;
      Button buttonPasswordforgotton = rootView.findViewById(id);
      if (buttonPasswordforgotton == null) {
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

      id = LoginIds.vrtlogin_label_password;
      TextView labelPassword = rootView.findViewById(id);
      if (labelPassword == null) {
        break missingId;
      }

      // The container is the root cast, not a search, so there is no null check. A root that is
      // not a ScrollView throws ClassCastException here after the first twelve lookups have
      // already passed.
      ScrollView layoutContainer = (ScrollView) rootView;

      id = LoginIds.vrtlogin_link_progress;
      CircularProgressIndicator linkProgress = rootView.findViewById(id);
      if (linkProgress == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_site_form;
      ConstraintLayout siteForm = rootView.findViewById(id);
      if (siteForm == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_social_button;
      FrameLayout socialButton = rootView.findViewById(id);
      if (socialButton == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_text_explain;
      TextView textExplain = rootView.findViewById(id);
      if (textExplain == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_text_link;
      TextView textLink = rootView.findViewById(id);
      if (textLink == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_unsupportedaccount_text;
      TextView unsupportedaccountText = rootView.findViewById(id);
      if (unsupportedaccountText == null) {
        break missingId;
      }

      // All eighteen lookups succeeded. Arguments must follow the constructor's parameter order,
      // and rootView and layoutContainer end up as the same object.
      return new LinkSocialAccountBinding((ScrollView) rootView, buttonCancel, buttonCreatepassword,
          buttonEmailpass, buttonPasswordforgotton, buttonReturn, editEmail, editPassword,
          imageProfile, inputEmail, inputPassword, labelEmail, labelPassword, layoutContainer,
          linkProgress, siteForm, socialButton, textExplain, textLink, unsupportedaccountText);
    }
    // getResourceName throws Resources.NotFoundException if the id has no name in the root's
    // resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

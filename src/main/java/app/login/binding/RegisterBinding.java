/*
 * Holds typed references to the registration layout's views: the cancel and register buttons, the
 * email, password and confirmation inputs, the labels, the button row and the password-strength
 * step indicator. Callers inflate the layout, optionally adding it to a parent, or pass an
 * inflated tree to bind. bind checks each required child in a fixed order and builds the binding
 * only when all are found. Each input appears twice under separate ids, as its TextInputLayout and
 * as its TextInputEditText. The root must be a ScrollView and also serves as the container field.
 */
package app.login.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import be.zaltator.login.ui.StepProgress;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.account.login.core.LoginIds;
import app.account.login.core.LoginLayouts;

/**
 * The fields are public and final, so callers read views directly, and the binding never queries
 * the tree again after construction.
 */
public final class RegisterBinding {
  @NonNull
  public final ScrollView rootView;

  @NonNull
  public final ImageButton buttonCancel;

  @NonNull
  public final Button buttonHasProfileAlready;

  @NonNull
  public final Button buttonRegister;

  @NonNull
  public final TextInputEditText vrtloginEditConfirmpassword;

  @NonNull
  public final TextInputEditText vrtloginEditEmail;

  @NonNull
  public final TextInputEditText vrtloginEditPassword;

  @NonNull
  public final ImageView imageProfile;

  @NonNull
  public final TextInputLayout vrtloginInputConfirmpassword;

  @NonNull
  public final TextInputLayout vrtloginInputEmail;

  @NonNull
  public final TextInputLayout vrtloginInputPassword;

  @NonNull
  public final TextView labelBenefit1;

  @NonNull
  public final TextView labelBenefit2;

  @NonNull
  public final TextView labelBenefit3;

  @NonNull
  public final TextView labelConfirmPassword;

  @NonNull
  public final TextView labelEmail;

  @NonNull
  public final TextView labelExplain;

  @NonNull
  public final TextView labelOr;

  @NonNull
  public final TextView labelPassword;

  @NonNull
  public final TextView labelPasswordRequirements;

  @NonNull
  public final LinearLayout vrtloginLayoutButtons;

  @NonNull
  public final ScrollView vrtloginLayoutContainer;

  @NonNull
  public final StepProgress stepProgressPasswordStrength;

  @NonNull
  public final TextView textNoPosting;

  @NonNull
  public final TextView textRegister;

  /**
   * The constructor only stores references and checks nothing. bind is the path that guarantees
   * each argument is non-null and that layoutContainer is the same object as rootView.
   */
  public RegisterBinding(@NonNull ScrollView rootView, @NonNull ImageButton buttonCancel,
      @NonNull Button buttonHasProfileAlready, @NonNull Button buttonRegister,
      @NonNull TextInputEditText editConfirmPassword, @NonNull TextInputEditText editEmail,
      @NonNull TextInputEditText editPassword, @NonNull ImageView imageProfile,
      @NonNull TextInputLayout inputConfirmPassword, @NonNull TextInputLayout inputEmail,
      @NonNull TextInputLayout inputPassword, @NonNull TextView labelBenefit1,
      @NonNull TextView labelBenefit2, @NonNull TextView labelBenefit3,
      @NonNull TextView labelConfirmPassword, @NonNull TextView labelEmail,
      @NonNull TextView labelExplain, @NonNull TextView labelOr, @NonNull TextView labelPassword,
      @NonNull TextView labelPasswordRequirements, @NonNull LinearLayout layoutButtons,
      @NonNull ScrollView layoutContainer,
      @NonNull StepProgress stepProgressPasswordStrength, @NonNull TextView textNoPosting,
      @NonNull TextView textRegister) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonHasProfileAlready = buttonHasProfileAlready;
    this.buttonRegister = buttonRegister;
    this.vrtloginEditConfirmpassword = editConfirmPassword;
    this.vrtloginEditEmail = editEmail;
    this.vrtloginEditPassword = editPassword;
    this.imageProfile = imageProfile;
    this.vrtloginInputConfirmpassword = inputConfirmPassword;
    this.vrtloginInputEmail = inputEmail;
    this.vrtloginInputPassword = inputPassword;
    this.labelBenefit1 = labelBenefit1;
    this.labelBenefit2 = labelBenefit2;
    this.labelBenefit3 = labelBenefit3;
    this.labelConfirmPassword = labelConfirmPassword;
    this.labelEmail = labelEmail;
    this.labelExplain = labelExplain;
    this.labelOr = labelOr;
    this.labelPassword = labelPassword;
    this.labelPasswordRequirements = labelPasswordRequirements;
    this.vrtloginLayoutButtons = layoutButtons;
    this.vrtloginLayoutContainer = layoutContainer;
    this.stepProgressPasswordStrength = stepProgressPasswordStrength;
    this.textNoPosting = textNoPosting;
    this.textRegister = textRegister;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static RegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // This delegates with no parent, so the root receives no layout params from a container and
    // stays detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater derive layout params from it
    // without adding the view. The explicit addView below does the attaching, which requires a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(LoginLayouts.activity_register, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RegisterBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Any failed check breaks out of this labeled block to the shared error path after it.
    // Reaching the return statement means every lookup succeeded.
    missingId: {
      id = LoginIds.vrtlogin_button_cancel;
      ImageButton buttonCancel = rootView.findViewById(id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_button_hasprofilealready;
      Button buttonHasProfileAlready = rootView.findViewById(id);
      if (buttonHasProfileAlready == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_button_register;
      Button buttonRegister = rootView.findViewById(id);
      if (buttonRegister == null) {
        break missingId;
      }

      // The text fields are looked up by their own ids, separately from the TextInputLayout
      // wrappers found further down, so both sets of ids must exist in the layout.
      id = LoginIds.vrtlogin_edit_confirmpassword;
      TextInputEditText editConfirmPassword = rootView.findViewById(id);
      if (editConfirmPassword == null) {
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

      id = LoginIds.vrtlogin_input_confirmpassword;
      TextInputLayout inputConfirmPassword = rootView.findViewById(id);
      if (inputConfirmPassword == null) {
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

      // The three benefit labels have separate ids and each is required. Removing one from the
      // layout makes bind throw, naming that id.
      id = LoginIds.vrtlogin_label_benefit1;
      TextView labelBenefit1 = rootView.findViewById(id);
      if (labelBenefit1 == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_label_benefit2;
      TextView labelBenefit2 = rootView.findViewById(id);
      if (labelBenefit2 == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_label_benefit3;
      TextView labelBenefit3 = rootView.findViewById(id);
      if (labelBenefit3 == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_label_confirmpassword;
      TextView labelConfirmPassword = rootView.findViewById(id);
      if (labelConfirmPassword == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_label_email;
      TextView labelEmail = rootView.findViewById(id);
      if (labelEmail == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_label_explain;
      TextView labelExplain = rootView.findViewById(id);
      if (labelExplain == null) {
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

      id = LoginIds.vrtlogin_label_passwordrequirements;
      TextView labelPasswordRequirements = rootView.findViewById(id);
      if (labelPasswordRequirements == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_layout_buttons;
      LinearLayout layoutButtons = rootView.findViewById(id);
      if (layoutButtons == null) {
        break missingId;
      }

      // The container is not found by id: the root itself is cast and reused, so it can never
      // trigger the missing-view path. A root that is not a ScrollView throws ClassCastException
      // here, before the remaining lookups run.
      ScrollView layoutContainer = (ScrollView) rootView;

      // As with every lookup, the view under this id must actually be of the declared type, here
      // StepProgress. findViewById's generic return is cast on assignment, so a different view
      // type throws ClassCastException rather than reaching the missing-id message.
      id = LoginIds.vrtlogin_stepprogress_passwordstrength;
      StepProgress stepProgressPasswordStrength = rootView.findViewById(id);
      if (stepProgressPasswordStrength == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_text_noposting;
      TextView textNoPosting = rootView.findViewById(id);
      if (textNoPosting == null) {
        break missingId;
      }

      id = LoginIds.vrtlogin_text_register;
      TextView textRegister = rootView.findViewById(id);
      if (textRegister == null) {
        break missingId;
      }

      // The argument order must match the constructor exactly. Many neighbouring parameters share
      // a type, such as the TextViews and the TextInputEditTexts, so a swap would compile yet wire
      // the wrong view to a field.
      return new RegisterBinding((ScrollView) rootView, buttonCancel, buttonHasProfileAlready,
          buttonRegister, editConfirmPassword, editEmail, editPassword, imageProfile,
          inputConfirmPassword, inputEmail, inputPassword, labelBenefit1, labelBenefit2,
          labelBenefit3, labelConfirmPassword, labelEmail, labelExplain, labelOr, labelPassword,
          labelPasswordRequirements, layoutButtons, layoutContainer, stepProgressPasswordStrength,
          textNoPosting, textRegister);
    }
    // id still holds the last id tried, which is the one that failed. For example, with the email
    // field absent but all earlier views present, id is vrtlogin_edit_email, and getResourceName
    // turns it into the full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Lists integer ids for named string resources as public static final int fields, one per name,
 * with no methods or lookup logic. Most fields take their value from a literal in the declaration.
 * The rest are declared blank and filled in by the static initializer at the end, which runs once
 * when the class is initialized. Values rise in the same order as the names sort, so each prefix
 * group forms one ascending run, and no two fields share a value.
 */
package app.resources;

/**
 * Ids of the string resources.
 */
public final class StringResourceIds {

    /**
     * Fields with a literal initializer are compile-time constants, so the compiler copies their
     * values into any class that reads them. Changing a number here therefore also requires
     * recompiling those readers, or they keep the old value.
     */
    public static final int abc_action_bar_home_description = 2131820544;
    public static final int abc_action_bar_up_description = 2131820545;
    public static final int abc_action_menu_overflow_description = 2131820546;
    public static final int abc_action_mode_done = 2131820547;
    public static final int abc_activity_chooser_view_see_all = 2131820548;
    /**
     * The sort order treats '_' as lower than letters. That is why
     * abc_activitychooserview_choose_application gets 2131820549, one above
     * abc_activity_chooser_view_see_all at 2131820548.
     */
    public static final int abc_activitychooserview_choose_application = 2131820549;
    public static final int abc_capital_off = 2131820550;
    public static final int abc_capital_on = 2131820551;
    public static final int abc_menu_alt_shortcut_label = 2131820552;
    public static final int abc_menu_ctrl_shortcut_label = 2131820553;
    public static final int abc_menu_delete_shortcut_label = 2131820554;
    public static final int abc_menu_enter_shortcut_label = 2131820555;
    public static final int abc_menu_function_shortcut_label = 2131820556;
    public static final int abc_menu_meta_shortcut_label = 2131820557;
    public static final int abc_menu_shift_shortcut_label = 2131820558;
    public static final int abc_menu_space_shortcut_label = 2131820559;
    public static final int abc_menu_sym_shortcut_label = 2131820560;
    public static final int abc_prepend_shortcut_label = 2131820561;
    public static final int abc_search_hint = 2131820562;
    public static final int abc_searchview_description_clear = 2131820563;
    public static final int abc_searchview_description_query = 2131820564;
    public static final int abc_searchview_description_search = 2131820565;
    public static final int abc_searchview_description_submit = 2131820566;
    public static final int abc_searchview_description_voice = 2131820567;
    public static final int abc_shareactionprovider_share_with = 2131820568;
    public static final int abc_shareactionprovider_share_with_application = 2131820569;
    public static final int abc_toolbar_collapse_description = 2131820570;
    /**
     * The value jumps from 2131820570 to 2131820572, so the runs have gaps. A new id cannot be
     * assumed to be the previous one plus one.
     */
    public static final int app_name = 2131820572;
    public static final int appbar_scrolling_view_behavior = 2131820573;
    public static final int bottom_sheet_behavior = 2131820574;
    public static final int bottomsheet_action_expand_halfway = 2131820575;
    /**
     * Here the step is from 2131820575 to 2131820622, another gap, so the distance between
     * neighbouring values means nothing. Keep every value distinct: two constant fields with the
     * same number would make a switch using both as case labels fail to compile with a duplicate
     * label.
     */
    public static final int character_counter_content_description = 2131820622;
    public static final int character_counter_overflowed_content_description = 2131820623;
    public static final int character_counter_pattern = 2131820624;
    public static final int chip_text = 2131820625;
    public static final int clear_text_end_icon_content_description = 2131820626;
    /**
     * The class holds only int values and resolves nothing itself, so a wrong number here is not
     * detected where it is declared.
     */
    public static final int com_facebook_device_auth_instructions = 2131820628;
    public static final int com_facebook_image_download_unknown_error = 2131820629;
    public static final int com_facebook_internet_permission_error_message = 2131820630;
    public static final int com_facebook_internet_permission_error_title = 2131820631;
    public static final int com_facebook_like_button_liked = 2131820632;
    public static final int com_facebook_like_button_not_liked = 2131820633;
    public static final int com_facebook_loading = 2131820634;
    public static final int com_facebook_loginview_cancel_action = 2131820635;
    public static final int com_facebook_loginview_log_in_button = 2131820636;
    public static final int com_facebook_loginview_log_in_button_continue = 2131820637;
    public static final int com_facebook_loginview_log_in_button_long = 2131820638;
    public static final int com_facebook_loginview_log_out_action = 2131820639;
    public static final int com_facebook_loginview_log_out_button = 2131820640;
    public static final int com_facebook_loginview_logged_in_as = 2131820641;
    public static final int com_facebook_loginview_logged_in_using_facebook = 2131820642;
    public static final int com_facebook_send_button_text = 2131820643;
    public static final int com_facebook_share_button_text = 2131820644;
    public static final int com_facebook_smart_device_instructions = 2131820645;
    public static final int com_facebook_smart_device_instructions_or = 2131820646;
    public static final int com_facebook_smart_login_confirmation_cancel = 2131820647;
    public static final int com_facebook_smart_login_confirmation_continue_as = 2131820648;
    public static final int com_facebook_smart_login_confirmation_title = 2131820649;
    public static final int com_facebook_tooltip_default = 2131820650;
    public static final int common_google_play_services_enable_button = 2131820651;
    public static final int common_google_play_services_enable_text = 2131820652;
    public static final int common_google_play_services_enable_title = 2131820653;
    public static final int common_google_play_services_install_button = 2131820654;
    public static final int common_google_play_services_install_text = 2131820655;
    public static final int common_google_play_services_install_title = 2131820656;
    public static final int common_google_play_services_notification_channel_name = 2131820657;
    public static final int common_google_play_services_notification_ticker = 2131820658;
    public static final int common_google_play_services_unknown_issue = 2131820659;
    public static final int common_google_play_services_unsupported_text = 2131820660;
    public static final int common_google_play_services_update_button = 2131820661;
    public static final int common_google_play_services_update_text = 2131820662;
    public static final int common_google_play_services_update_title = 2131820663;
    public static final int common_google_play_services_updating_text = 2131820664;
    public static final int common_google_play_services_wear_update_text = 2131820665;
    public static final int common_open_on_phone = 2131820666;
    public static final int common_signin_button_text = 2131820667;
    public static final int common_signin_button_text_long = 2131820668;
    /**
     * The value steps from 2131820668 to 2131820672, and the next run starts at 2131820732, which
     * again shows that the order of the ids holds across gaps of any size.
     */
    public static final int error_icon_content_description = 2131820672;
    public static final int exposed_dropdown_menu_content_description = 2131820732;
    public static final int fab_transformation_scrim_behavior = 2131820733;
    public static final int fab_transformation_sheet_behavior = 2131820734;
    public static final int hide_bottom_view_on_scroll_behavior = 2131820745;
    public static final int icon_content_description = 2131820746;
    public static final int item_view_role_description = 2131820747;
    public static final int material_clock_display_divider = 2131820748;
    public static final int material_clock_toggle_content_description = 2131820749;
    public static final int material_hour_selection = 2131820750;
    public static final int material_hour_suffix = 2131820751;
    public static final int material_minute_selection = 2131820752;
    public static final int material_minute_suffix = 2131820753;
    public static final int material_motion_easing_accelerated = 2131820754;
    public static final int material_motion_easing_decelerated = 2131820755;
    public static final int material_motion_easing_emphasized = 2131820756;
    public static final int material_motion_easing_linear = 2131820757;
    public static final int material_motion_easing_standard = 2131820758;
    public static final int material_slider_range_end = 2131820759;
    public static final int material_slider_range_start = 2131820760;
    public static final int material_timepicker_am = 2131820761;
    public static final int material_timepicker_clock_mode_description = 2131820762;
    public static final int material_timepicker_hour = 2131820763;
    public static final int material_timepicker_minute = 2131820764;
    public static final int material_timepicker_pm = 2131820765;
    public static final int material_timepicker_select_time = 2131820766;
    public static final int material_timepicker_text_input_mode_description = 2131820767;
    /**
     * The mtrl_ run starts at 2131820792, after material_timepicker_text_input_mode_description at
     * 2131820767. mtrl_picker_text_input_date_hint (2131820817) comes before
     * ..._date_range_end_hint (2131820818) because 'h' sorts before 'r'.
     */
    public static final int mtrl_badge_numberless_content_description = 2131820792;
    public static final int mtrl_chip_close_icon_content_description = 2131820793;
    public static final int mtrl_exceed_max_badge_number_content_description = 2131820794;
    public static final int mtrl_exceed_max_badge_number_suffix = 2131820795;
    public static final int mtrl_picker_a11y_next_month = 2131820796;
    public static final int mtrl_picker_a11y_prev_month = 2131820797;
    public static final int mtrl_picker_announce_current_selection = 2131820798;
    public static final int mtrl_picker_cancel = 2131820799;
    public static final int mtrl_picker_confirm = 2131820800;
    public static final int mtrl_picker_date_header_selected = 2131820801;
    public static final int mtrl_picker_date_header_title = 2131820802;
    public static final int mtrl_picker_date_header_unselected = 2131820803;
    public static final int mtrl_picker_day_of_week_column_header = 2131820804;
    public static final int mtrl_picker_invalid_format = 2131820805;
    public static final int mtrl_picker_invalid_format_example = 2131820806;
    public static final int mtrl_picker_invalid_format_use = 2131820807;
    public static final int mtrl_picker_invalid_range = 2131820808;
    public static final int mtrl_picker_navigate_to_year_description = 2131820809;
    public static final int mtrl_picker_out_of_range = 2131820810;
    public static final int mtrl_picker_range_header_only_end_selected = 2131820811;
    public static final int mtrl_picker_range_header_only_start_selected = 2131820812;
    public static final int mtrl_picker_range_header_selected = 2131820813;
    public static final int mtrl_picker_range_header_title = 2131820814;
    public static final int mtrl_picker_range_header_unselected = 2131820815;
    public static final int mtrl_picker_save = 2131820816;
    public static final int mtrl_picker_text_input_date_hint = 2131820817;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131820818;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131820819;
    public static final int mtrl_picker_text_input_day_abbr = 2131820820;
    public static final int mtrl_picker_text_input_month_abbr = 2131820821;
    public static final int mtrl_picker_text_input_year_abbr = 2131820822;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131820823;
    public static final int mtrl_picker_toggle_to_day_selection = 2131820824;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131820825;
    public static final int mtrl_picker_toggle_to_year_selection = 2131820826;
    public static final int password_toggle_content_description = 2131820843;
    public static final int path_password_eye = 2131820844;
    public static final int path_password_eye_mask_strike_through = 2131820845;
    public static final int path_password_eye_mask_visible = 2131820846;
    public static final int path_password_strike_through = 2131820847;
    public static final int search_menu_title = 2131820859;
    public static final int status_bar_notification_info_overflow = 2131820860;
    /**
     * From here through vrtlogin_register_repeatpassword at 2131820929 the values run without a
     * gap once the ids set in the static block are counted. Those fill 2131820865 and 866, 881 to
     * 885, 893, 899, 918 to 921, and 928.
     */
    public static final int vrt_login_facebook_app_name = 2131820863;
    public static final int vrtlogin_app_name = 2131820864;
    /**
     * vrtlogin_error_email (2131820865) and vrtlogin_error_general (2131820866) are assigned in
     * the static block yet sort just before this name, so this run starts at 2131820867 and ends
     * at 2131820880.
     */
    public static final int vrtlogin_error_gigya_206001 = 2131820867;
    public static final int vrtlogin_error_gigya_206002 = 2131820868;
    public static final int vrtlogin_error_gigya_400003 = 2131820869;
    public static final int vrtlogin_error_gigya_401030 = 2131820870;
    public static final int vrtlogin_error_gigya_403002 = 2131820871;
    public static final int vrtlogin_error_gigya_403025 = 2131820872;
    public static final int vrtlogin_error_gigya_403041 = 2131820873;
    public static final int vrtlogin_error_gigya_403042 = 2131820874;
    public static final int vrtlogin_error_gigya_403043 = 2131820875;
    public static final int vrtlogin_error_gigya_403044 = 2131820876;
    public static final int vrtlogin_error_gigya_403047 = 2131820877;
    public static final int vrtlogin_error_gigya_403100 = 2131820878;
    public static final int vrtlogin_error_gigya_403120 = 2131820879;
    public static final int vrtlogin_error_gigya_500023 = 2131820880;
    /**
     * This field is 2131820886 because vrtlogin_explain_linking, which sorts just before it, takes
     * 2131820885 in the static block.
     */
    public static final int vrtlogin_footer_moreinfo = 2131820886;
    public static final int vrtlogin_footer_oneprofile = 2131820887;
    public static final int vrtlogin_forgot_emailaddress = 2131820888;
    public static final int vrtlogin_forgot_forgotten = 2131820889;
    public static final int vrtlogin_forgot_proposehelp = 2131820890;
    public static final int vrtlogin_forgot_requestagain = 2131820891;
    public static final int vrtlogin_forgot_requestreset = 2131820892;
    /**
     * This field is 2131820894, one above vrtlogin_forgot_requestsendagain (2131820893, static
     * block). It sorts after requestreset at 2131820892 because 's' comes after 'r', and before
     * requestwassend because 's' comes before 'w'.
     */
    public static final int vrtlogin_forgot_requestwassend = 2131820894;
    public static final int vrtlogin_forgot_return = 2131820895;
    public static final int vrtlogin_forgot_sendemail = 2131820896;
    public static final int vrtlogin_link_createpassword = 2131820897;
    public static final int vrtlogin_link_existingaccount = 2131820898;
    /**
     * This field is 2131820900 because vrtlogin_link_unsupported takes 2131820899 in the static
     * block, between vrtlogin_link_existingaccount and this field.
     */
    public static final int vrtlogin_login_cancel = 2131820900;
    public static final int vrtlogin_login_connect = 2131820901;
    public static final int vrtlogin_login_emailadress = 2131820902;
    public static final int vrtlogin_login_loading = 2131820903;
    public static final int vrtlogin_login_login = 2131820904;
    public static final int vrtlogin_login_noposting = 2131820905;
    public static final int vrtlogin_login_noprofileyet = 2131820906;
    public static final int vrtlogin_login_or = 2131820907;
    public static final int vrtlogin_login_or_a11y = 2131820908;
    public static final int vrtlogin_login_password = 2131820909;
    public static final int vrtlogin_login_passwordforgotton = 2131820910;
    public static final int vrtlogin_login_profile = 2131820911;
    public static final int vrtlogin_register_benefit1 = 2131820912;
    public static final int vrtlogin_register_benefit2 = 2131820913;
    public static final int vrtlogin_register_benefit3 = 2131820914;
    public static final int vrtlogin_register_continue = 2131820915;
    public static final int vrtlogin_register_createprofile = 2131820916;
    public static final int vrtlogin_register_emailaddress = 2131820917;
    /**
     * This field is 2131820922 because the four vrtlogin_register_existing_ fields take 2131820918
     * to 2131820921 in the static block. They sort after register_emailaddress, since 'm' comes
     * before 'x', and before register_explain, since 'i' comes before 'p'.
     */
    public static final int vrtlogin_register_explain = 2131820922;
    public static final int vrtlogin_register_hasprofilealready = 2131820923;
    public static final int vrtlogin_register_noposting = 2131820924;
    public static final int vrtlogin_register_or = 2131820925;
    public static final int vrtlogin_register_or_a11y = 2131820926;
    public static final int vrtlogin_register_password = 2131820927;
    public static final int vrtlogin_register_repeatpassword = 2131820929;
    /**
     * These blank finals are not compile-time constants. Readers fetch them at run time, so they
     * cannot be used as case labels in a switch statement. Each must be assigned exactly once in
     * the static initializer below, or the class does not compile.
     */
    public static final int vrtlogin_error_email;
    public static final int vrtlogin_error_general;
    public static final int vrtlogin_error_passwordcharacters;
    public static final int vrtlogin_error_passwordlength;
    public static final int vrtlogin_error_passwordmatch;
    public static final int vrtlogin_error_required;
    public static final int vrtlogin_explain_linking;
    public static final int vrtlogin_forgot_requestsendagain;
    public static final int vrtlogin_link_unsupported;
    public static final int vrtlogin_register_passwordrequirements;
    /**
     * The declaration order here differs from the assignment order in the static block. That has
     * no effect, because each assignment targets its field by name.
     */
    public static final int vrtlogin_register_existing_createnew;
    public static final int vrtlogin_register_existing_knownemail;
    public static final int vrtlogin_register_existing_explain;
    public static final int vrtlogin_register_existing_login;
    

    static {
        // Runs once when the class is initialized, before any outside code can read these fields.
        // The literal-initialized fields above are constants and do not depend on this block.
        vrtlogin_error_email = 2131820865;
        vrtlogin_error_general = 2131820866;
        vrtlogin_error_passwordcharacters = 2131820881;
        vrtlogin_error_passwordlength = 2131820882;
        vrtlogin_error_passwordmatch = 2131820883;
        vrtlogin_error_required = 2131820884;
        vrtlogin_explain_linking = 2131820885;
        vrtlogin_forgot_requestsendagain = 2131820893;
        vrtlogin_link_unsupported = 2131820899;
        vrtlogin_register_existing_createnew = 2131820918;
        vrtlogin_register_existing_explain = 2131820919;
        vrtlogin_register_existing_knownemail = 2131820920;
        vrtlogin_register_existing_login = 2131820921;
        // This value, 2131820928, sits between vrtlogin_register_password at 2131820927 and
        // vrtlogin_register_repeatpassword at 2131820929. That closes the last gap in the vrt run.
        vrtlogin_register_passwordrequirements = 2131820928;
    }
}

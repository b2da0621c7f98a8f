/*
 * Holds int view resource ids as public static final fields, read by name from other classes.
 * Every field except coil_request_manager is a compile-time constant.
 */
package app.ui.ids;

/**
 * View resource ids.
 */
public final class ViewIds {

    public static final int notification_main_column = 2131362249;
    public static final int notification_background = 2131362246;
    public static final int notification_main_column_container = 2131362250;
    public static final int right_side = 2131362294;
    /**
     * Because this field is assigned in the static block instead of at its declaration, it is not
     * a constant variable. Other classes read it when ViewIds is initialized rather than having
     * its value inlined, and it cannot serve as a switch case label.
     */
    public static final int coil_request_manager;
    static {
        coil_request_manager = 2131361943;
    }
    
    public static final int view_tree_lifecycle_owner = 2131362438;
    
    // Accessibility custom action ids
    public static final int accessibility_custom_action_0 = 2131361808;
    /**
     * Together with action_0 above, these 32 ids fill 2131361808 to 2131361839 without gaps. They
     * ascend in the text order of the names, not by numeric suffix: action_10 is 2131361810 while
     * action_2 is 2131361820. So the id for index n cannot be computed as action_0 plus n; each
     * must be looked up by its field.
     */
    public static final int accessibility_custom_action_1 = 2131361809;
    public static final int accessibility_custom_action_2 = 2131361820;
    public static final int accessibility_custom_action_3 = 2131361831;
    public static final int accessibility_custom_action_4 = 2131361834;
    public static final int accessibility_custom_action_5 = 2131361835;
    public static final int accessibility_custom_action_6 = 2131361836;
    public static final int accessibility_custom_action_7 = 2131361837;
    public static final int accessibility_custom_action_8 = 2131361838;
    public static final int accessibility_custom_action_9 = 2131361839;
    public static final int accessibility_custom_action_10 = 2131361810;
    public static final int accessibility_custom_action_11 = 2131361811;
    public static final int accessibility_custom_action_12 = 2131361812;
    public static final int accessibility_custom_action_13 = 2131361813;
    public static final int accessibility_custom_action_14 = 2131361814;
    public static final int accessibility_custom_action_15 = 2131361815;
    public static final int accessibility_custom_action_16 = 2131361816;
    public static final int accessibility_custom_action_17 = 2131361817;
    public static final int accessibility_custom_action_18 = 2131361818;
    public static final int accessibility_custom_action_19 = 2131361819;
    public static final int accessibility_custom_action_20 = 2131361821;
    public static final int accessibility_custom_action_21 = 2131361822;
    public static final int accessibility_custom_action_22 = 2131361823;
    public static final int accessibility_custom_action_23 = 2131361824;
    public static final int accessibility_custom_action_24 = 2131361825;
    public static final int accessibility_custom_action_25 = 2131361826;
    public static final int accessibility_custom_action_26 = 2131361827;
    public static final int accessibility_custom_action_27 = 2131361828;
    public static final int accessibility_custom_action_28 = 2131361829;
    public static final int accessibility_custom_action_29 = 2131361830;
    public static final int accessibility_custom_action_30 = 2131361832;
    public static final int accessibility_custom_action_31 = 2131361833;
    
    public static final int icon = 2131362100;
    public static final int info = 2131362108;
    
    public static final int chronometer = 2131361937;
    public static final int forever = 2131362081;
    public static final int right_icon = 2131362293;
    
    public static final int normal = 2131362245;
    public static final int async = 2131361878;
    
    public static final int line3 = 2131362123;
    public static final int time = 2131362410;
    public static final int title = 2131362411;
    public static final int italic = 2131362112;
    public static final int dialog_button = 2131361986;
    
    public static final int action_container = 2131361848;
    public static final int actions = 2131361858;
    public static final int blocking = 2131361891;
    
    public static final int action_divider = 2131361850;
    public static final int action_image = 2131361851;
    public static final int action_text = 2131361857;
    public static final int text = 2131362387;
    public static final int icon_group = 2131362101;
    public static final int text2 = 2131362388;
    public static final int line1 = 2131362122;
    
    // View tag ids
    public static final int tag_accessibility_heading = 2131362372;
    /**
     * With tag_accessibility_heading above, the thirteen tag ids fill 2131362370 to 2131362382
     * with no gaps. They too ascend in the text order of their names: tag_accessibility_actions is
     * the lowest and tag_window_insets_animation_callback the highest.
     */
    public static final int tag_accessibility_pane_title = 2131362373;
    public static final int tag_screen_reader_focusable = 2131362377;
    public static final int tag_transition_group = 2131362379;
    
    public static final int tag_accessibility_actions = 2131362370;
    public static final int tag_accessibility_clickable_spans = 2131362371;
    public static final int tag_state_description = 2131362378;
    public static final int tag_unhandled_key_event_manager = 2131362380;
    public static final int tag_unhandled_key_listeners = 2131362381;
    public static final int tag_window_insets_animation_callback = 2131362382;
    public static final int tag_on_apply_window_listener = 2131362374;
    public static final int tag_on_receive_content_listener = 2131362375;
    public static final int tag_on_receive_content_mime_types = 2131362376;
    
    /**
     * This value, 2131361807, is one below accessibility_custom_action_0, so it sits just under
     * that block's range.
     */
    public static final int accessibility_action_clickable_span = 2131361807;
}

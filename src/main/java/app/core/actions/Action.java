/*
 * Holds only the set of action kinds, from initialising and evaluating targeting logic to display,
 * hide, counters, timers and properties, plus UNKNOWN.
 */
package app.core.actions;

/**
 * An in-app targeting action; only its type is named here.
 */
public final class Action {

    public enum ActionType {
        INIT,
        EVALUATE_TARGETING_LOGIC,
        DISPLAY,
        DISPLAY_TARGET,
        HIDE,
        REGISTER_VIEW_VISIT,
        RESET_TIMER,
        RESET_VIEW_COUNTER,
        SET_STRING_PROPERTY,
        SET_NUMBER_PROPERTY,
        UNKNOWN
    }
}

/*
 * Builds, once at class initialization, an array indexed by ActionType ordinal whose entries give
 * each listed constant a case number from 1 to 11, so a switch can branch on a fixed int rather
 * than on the enum's ordinal.
 */
package app.actions;

import app.core.actions.Action.ActionType;

/**
 * Maps each {@link ActionType} ordinal to the case index used when switching over action types.
 */
public final class ActionSwitchMap {

    public static final int[] actionTypeOrdinals;

    static {
        // Sized from values() so every ordinal is a valid index; any ordinal not assigned below
        // keeps the default 0, which matches none of the case numbers.
        actionTypeOrdinals = new int[ActionType.values().length];

        actionTypeOrdinals[ActionType.INIT.ordinal()] = 1;
        actionTypeOrdinals[ActionType.EVALUATE_TARGETING_LOGIC.ordinal()] = 2;
        actionTypeOrdinals[ActionType.DISPLAY.ordinal()] = 3;
        actionTypeOrdinals[ActionType.DISPLAY_TARGET.ordinal()] = 4;
        actionTypeOrdinals[ActionType.HIDE.ordinal()] = 5;
        actionTypeOrdinals[ActionType.REGISTER_VIEW_VISIT.ordinal()] = 6;
        actionTypeOrdinals[ActionType.RESET_TIMER.ordinal()] = 7;
        actionTypeOrdinals[ActionType.RESET_VIEW_COUNTER.ordinal()] = 8;
        actionTypeOrdinals[ActionType.SET_STRING_PROPERTY.ordinal()] = 9;
        actionTypeOrdinals[ActionType.SET_NUMBER_PROPERTY.ordinal()] = 10;
        actionTypeOrdinals[ActionType.UNKNOWN.ordinal()] = 11;
    }

}

package com.brivitra.patientengagement.core.session;

import android.content.Context;

/**
 * This interface is used to support organization specific theming.
 * An instance of an organization class which extends IPEOrganization and must define a getTheme() method that returns an instance of IPETheme.
 */
public interface IPETheme {

    /**
     * Returns the color int for a specific BrandedColor.
     * @param context The context associated with the current application lifecycle.
     * @param brandedColor The color to be returned.
     */
    int getBrandedColor(Context context, BrandedColor brandedColor);

    /**
     * Returns whether ToDo theme should be off or not.
     */

    boolean shouldTurnOffToDoTheme(Context context);

    /**
     * getBrandedColor must return a usable color int for each constant that views request. UNKNOWN
     * is never meant to be requested.
     */
    enum BrandedColor {
        /**
         * Should not be used by app
         */
        UNKNOWN,
        /**
         * The PERSON_COLOR and PERSON_TEXT_COLOR sets both run from 1 through 7.
         */
        PERSON_COLOR_1,
        PERSON_COLOR_2,
        PERSON_COLOR_3,
        PERSON_COLOR_4,
        PERSON_COLOR_5,
        PERSON_COLOR_6,
        PERSON_COLOR_7,
        PERSON_TEXT_COLOR_1,
        PERSON_TEXT_COLOR_2,
        PERSON_TEXT_COLOR_3,
        PERSON_TEXT_COLOR_4,
        PERSON_TEXT_COLOR_5,
        PERSON_TEXT_COLOR_6,
        PERSON_TEXT_COLOR_7,
        BACKGROUND_COLOR,
        BAR_BUTTON_COLOR,
        BAR_TINT_COLOR,
        BAR_TEXT_COLOR,
        HEADER_BACKGROUND_COLOR,
        HEADER_TEXT_COLOR,
        INCONCLUSIVE_BUTTON_COLOR,
        INFORMATIONAL_BACKGROUND_COLOR,
        LINK_COLOR,
        LOGIN_BUTTON_COLOR,
        LOGIN_BUTTON_TEXT_COLOR,
        NEGATIVE_BACKGROUND_COLOR,
        NEGATIVE_BUTTON_COLOR,
        NEGATIVE_BUTTON_TEXT_COLOR,
        NEGATIVE_TEXT_COLOR,
        NEUTRAL_BUTTON_COLOR,
        NEUTRAL_BUTTON_TEXT_COLOR,
        POSITIVE_BACKGROUND_COLOR,
        /**
         * ActionButton draws SECONDARY text in this color on a white base, so it has to stay
         * readable on white.
         */
        POSITIVE_BUTTON_COLOR,
        POSITIVE_BUTTON_TEXT_COLOR,
        POSITIVE_TEXT_COLOR,
        SIGNUP_BUTTON_COLOR,
        SIGNUP_BUTTON_TEXT_COLOR,
        STATUS_BAR_TINT_COLOR,
        TAB_BAR_SELECTED_ITEM_COLOR,
        TINT_COLOR,
        UNREAD_INDICATOR_COLOR,
        UNREAD_INDICATOR_DOT_COLOR,
        WARNING_BACKGROUND_COLOR
    }
}

/*
 * Names the kinds of health-card banner; Gson matches server values to these constant names.
 */
package com.brivitra.patientengagement.infectioncontrol.status;

/**
 * The banner the server asks for about a health card.
 */
public enum HealthCardBanner {
    NoBanner,
    NewHealthCard,
    HealthCardUpdated
}

/*
 * Contract through which a component's screen asks its hosting activity to show another fragment,
 * with NavigationType choosing how it is presented.
 */
package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

/**
 * The activity that hosts a component's fragment; component screens open further screens through it.
 */
public interface IComponentHost {
    void launchComponentFragment(Fragment fragment, NavigationType navigationType);
}

/*
 * Hosts the refill screen, placing a RefillFragment in refill_container on first creation and
 * recording it in currentFragment from BaseActivity.
 */
package com.elvera.wellspanmobileapp;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class RefillActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refill);

        // After recreation the fragment manager restores the existing fragment, so adding one
        // again here would stack a second copy.
        if(savedInstanceState == null) {
            currentFragment = new RefillFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.refill_container, currentFragment).commit();
        }
    }
}

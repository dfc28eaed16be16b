/*
 * Base activity that turns a tap on the action bar's home-as-up button into a back press. It also
 * gives subclasses a field for the fragment they last showed.
 */
package com.elvera.wellspanmobileapp;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Base of the shell's activities. It keeps the fragment last put in the container and, for the
 * fragments that turn on the home-as-up button, takes the user one screen back.
 */
public abstract class BaseActivity extends AppCompatActivity
{
    protected Fragment currentFragment;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Sending up through the back dispatcher makes it act exactly like Back, including any
        // registered callbacks; any other item goes to the default handling.
        if (item.getItemId() == android.R.id.home)
        {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

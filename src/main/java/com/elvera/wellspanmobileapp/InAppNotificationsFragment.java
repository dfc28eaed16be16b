/*
 * Framework fragment that only inflates the in-app notifications layout and leaves attaching it to
 * the fragment manager.
 */
package com.elvera.wellspanmobileapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class InAppNotificationsFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_in_app_notifications, container, false);
    }
}

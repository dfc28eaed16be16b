/*
 * Builds the home screen: a list of feature rows under a header, plus four image buttons taken
 * from FeatureAdapter, and routes every tap to a destination. Both click handlers work the same
 * way. They pick a URL, a fragment class or an intent, log a SELECT_CONTENT analytics event, then
 * either swap the fragment in R.id.container onto the back stack or start an activity. Features
 * tied to an account first check the MyChart library's authentication status and send users who
 * are not fully authenticated to LoginActivity. The action bar stays hidden while this fragment is
 * shown and is restored when it detaches.
 */
package com.elvera.wellspanmobileapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvera.wellspanmobileapp.Adapters.FeatureAdapter;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.springboard.WPAPIHomepage;
import epic.mychart.android.library.api.springboard.WPAPISpringboard;
import epic.mychart.android.library.api.user.WPAPIUserManager;

import java.util.Objects;

public class FeaturesFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener
{
    /**
     * Set in onCreateView and used by both click handlers, which log one event for every tap.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    public FeaturesFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(view.getContext());
        Context context = view.getContext();

        // Load the feature names.
        String[] features = context.getResources().getStringArray(R.array.features);

        ListView mainListView = view.findViewById(R.id.features_list);

        // Create the adapter using the feature list.
        FeatureAdapter listAdapter = new FeatureAdapter(getActivity(), features);

        // Set the adapter as the ListView's adapter.
        mainListView.setAdapter(listAdapter);

        mainListView.setOnItemClickListener(this);
        listAdapter.getButtonView();

        // All four image views use this fragment as their listener, and onClick tells them apart
        // by view id, so their ids must match the cases there.
        ImageView myElvera = (ImageView) listAdapter.getMwsView();
        myElvera.setOnClickListener(this);

        ImageView urgentCare = (ImageView) listAdapter.getUrgentcareView();
        urgentCare.setOnClickListener(this);

        ImageView schedule = (ImageView) listAdapter.getLocationsView();
        schedule.setOnClickListener(this);

        ImageView findProviders = (ImageView) listAdapter.getProvidersView();
        findProviders.setOnClickListener(this);

        // Adding the header shifts item positions by one, so in onItemClick position 0 is the
        // header and the first feature row is position 1.
        View headerView = inflater.inflate(R.layout.list_header_main, mainListView, false);
        mainListView.addHeaderView(headerView);

        // requireNonNull throws if the fragment is not attached; the action bar hidden here is
        // shown again in onDetach.
        Objects.requireNonNull(getActivity()).setTitle(R.string.main_title);
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();

        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
    }

    @Override
    public void onClick(View view)
    {
        // Each tap uses one path: a set URL wins over the fragment class, and for the MyChart
        // button both stay null because that case starts its own activity inside the switch.
        Class<? extends Fragment> fragmentClass = null;
        String urlToLoad = null;
        Fragment fragment = null;
        Bundle bundle = new Bundle();
        // Every event carries CONTENT_TYPE "view" and each case adds ITEM_NAME, so a tap on an
        // unmatched id still logs an event, just without an item name.
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "view");

        switch (view.getId())
        {
            case R.id.mywellspan_button:
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "mywellspan");
                // Fully authenticated users go straight to the MyChart homepage when the library
                // allows it and to the springboard otherwise. Anyone else goes to LoginActivity
                // without the refill extra, so a successful login there also ends on the homepage
                // or springboard.
                if(WPAPIUserManager.getAuthenticationStatus() == WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED)
                {
                    Intent intent;

                    if(WPAPIHomepage.accessResultForHomepage() == WPAccessResult.ACCESS_ALLOWED)
                    {
                        intent = WPAPIHomepage.makeHomepageIntent(getContext());
                    }
                    else
                    {
                        intent = WPAPISpringboard.makeSpringboardIntent(getContext());
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.urgent_care_button:
                // fragmentClass is not read for this button, because the non-null URL takes the
                // WebViewFragment.newInstance(url) branch below; the same holds for the other two
                // web buttons.
                fragmentClass = WebViewFragment.class;
                urlToLoad = getResources().getString(R.string.walkin_url);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "walk-in");
                break;
            case R.id.providers_button:
                fragmentClass = WebViewFragment.class;
                urlToLoad = getResources().getString(R.string.find_provider_url);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "find a provider");
                break;
            case R.id.schedule_button:
                fragmentClass = WebViewFragment.class;
                urlToLoad = getResources().getString(R.string.schedule_url);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "find a facility");
                break;
        }

        try
        {
            // Any URL opens in a WebViewFragment, and the class is used only when no URL was set.
            // For the MyElveRa button both are null, so fragment stays null and no transaction
            // runs.
            if (urlToLoad != null)
                fragment = WebViewFragment.newInstance(urlToLoad);
            else
                fragment = fragmentClass.newInstance();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Logged before navigating, so the event is sent whatever the tap leads to, including taps
        // that navigate nowhere.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // Replace the existing Fragment with a new Fragment
        if (fragment != null)
        {
            FragmentManager fragmentManager = getFragmentManager();
            // replace swaps whatever fragment occupies R.id.container, and addToBackStack lets
            // Back return to this list.
            fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long identifier)
    {
        Class<? extends Fragment> fragmentClass = null;
        Intent intent = null;
        String urlToLoad = null;
        Fragment fragment = null;
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "view");

        // index counts the header, so case 2 is the second feature row; positions 0 and 1, and any
        // position not listed, only log an event.
        switch (index)
        {
            case 2:
                fragmentClass = WebViewFragment.class;
                urlToLoad = getResources().getString(R.string.coronavirus_url);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "coronavirus");
                break;
            case 3:
                fragmentClass = WebViewFragment.class;
                urlToLoad = getResources().getString(R.string.find_facility_url);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "find a location");
                break;
            case 4:
                // Refill needs a signed-in user. Fully authenticated users open RefillActivity
                // directly; others go to LoginActivity with a "refill" flag, which LoginActivity
                // reads to continue to RefillActivity after a successful login.
                if(WPAPIUserManager.getAuthenticationStatus() == WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED)
                {
                    intent = new Intent(getActivity(), RefillActivity.class);
                }
                else
                {
                    intent = new Intent(getActivity(), LoginActivity.class);

                    Bundle refillBundle = new Bundle();
                    refillBundle.putBoolean("refill", true);

                    intent.putExtras(refillBundle);
                }

                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "refill");
                break;
            case 5:
                fragmentClass = WebViewFragment.class;
                urlToLoad = getResources().getString(R.string.payasguest_url);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "payasguest");
                break;
            case 6:
                fragmentClass = MoreFragment.class;
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "more");
                break;
            case 7:
                fragmentClass = WebViewFragment.class;
                urlToLoad = getResources().getString(R.string.privacy_url);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "privacy");
                break;
            case 8:
                fragmentClass = FeedbackFragment.class;
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "feedback");
                break;
        }

        // For positions 6 and 8 no URL is set, so the class is created through its no-argument
        // constructor. For position 4 and unmatched positions fragmentClass is null, so the call
        // throws inside this try, the catch prints the trace, fragment stays null and the intent
        // branch below can run.
        try
        {
            if (urlToLoad != null && urlToLoad != getResources().getString(R.string.elvera_url))
            {
                fragment = WebViewFragment.newInstance(urlToLoad);
            }
            else
            {
                fragment = fragmentClass.newInstance();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // Replace the existing Fragment with the new Fragment
        if (fragment != null)
        {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        }
        else if (intent != null)
        {
            try
            {
                startActivity(intent);
            }
            catch (ActivityNotFoundException anfe)
            {
                // If no activity resolves the intent, a view intent for urlToLoad is tried
                // instead.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToLoad));
                startActivity(intent);
            }
        }
    }
}

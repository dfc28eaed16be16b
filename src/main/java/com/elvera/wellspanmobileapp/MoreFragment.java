/*
 * Shows a list built from the more string array and reacts to taps by row position. Some rows open
 * a URL in an in-app WebViewFragment, some launch a companion app or open its store page, and the
 * last opens a site through an explicit browser intent. Whether the four companion packages are
 * installed is checked once when the view is created and cached in boolean fields that onItemClick
 * reads. Every tap, including one at an unmatched position, logs a Firebase SELECT_CONTENT event
 * with the bundle built for that row.
 */
package com.elvera.wellspanmobileapp;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvera.wellspanmobileapp.Adapters.MoreAdapter;

public class MoreFragment extends Fragment implements AdapterView.OnItemClickListener
{
    /**
     * Package names checked by isApplicationInstalled and passed to launchApplication or
     * openApplicationInStore; each is tied to one row position in onItemClick.
     */
    private static String Babyscripts_Package = "com.babysteps.me";
    private static String UrgentCare_Package = "com.elvera.wellspanonlineurgentcare";
    private static String Mystrength_Package = "com.mystrength.cross.MyStrength";
    private static String RadOnc_Package = "com.elvera.radiationoncology";
    /**
     * Cached install states, set in onCreateView; they are not refreshed if an app is installed or
     * removed while this view exists.
     */
    private boolean isUrgentInstalled = false;
    private boolean isRadOncInstalled = false;
    private boolean isBabyScriptsInstalled = false;
    private boolean isMyStrengthInstalled = false;

    private View rootView;
    private Context context;
    private FirebaseAnalytics mFirebaseAnalytics;

    public MoreFragment()
    {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // context is set from the root view in onCreateView and cleared here; the package-manager
        // helpers read it.
        context = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_more, container, false);
        // Must be assigned before the install checks below, which read context to reach the
        // package manager.
        context = rootView.getContext();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        getActivity().setTitle(R.string.more_title);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Row positions in onItemClick follow the order of this array, so adding or reordering
        // entries requires matching changes to the switch.
        String[] more = rootView.getContext().getResources().getStringArray(R.array.more);
        ListView listview = rootView.findViewById(R.id.more_list);
        listview.setAdapter(new MoreAdapter(getActivity(),more));
        listview.setOnItemClickListener(this);

        isUrgentInstalled=isApplicationInstalled(UrgentCare_Package);
        isRadOncInstalled=isApplicationInstalled(RadOnc_Package);
        isBabyScriptsInstalled=isApplicationInstalled(Babyscripts_Package);
        isMyStrengthInstalled=isApplicationInstalled(Mystrength_Package);
        return rootView;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // fragment, chromeClick and url start null; the switch fills at most one route, and the
        // code after it chooses by which of them are non-null.
        Fragment fragment = null;
        Intent chromeClick = null;
        Class fragmentClass = null;
        String url = null;
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"view");

        switch (position) {
            case 0:
                fragmentClass = WebViewFragment.class;
                url = getResources().getString(R.string.surgery_tracker_url);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "surgery tracker");
                break;
            case 1:
                // App rows act right here inside the switch and leave url and fragmentClass null,
                // so no fragment or browser intent follows them.
                if (isUrgentInstalled==true) {
                    launchApplication(UrgentCare_Package);
                }
                else{
                    openApplicationInStore(UrgentCare_Package);
                }
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "online urgent care");
                break;
            case 2:
                fragmentClass = WebViewFragment.class;
                url = getResources().getString(R.string.symptom_checker_url);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "symptom checker");
                break;
            case 3:
                if (isMyStrengthInstalled==true) {
                    launchApplication(Mystrength_Package);
                }
                else{
                    openApplicationInStore(Mystrength_Package);
                }
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "my strength");
                break;
            case 4:
                if (isBabyScriptsInstalled==true) {
                    launchApplication(Babyscripts_Package);
                }
                else{
                    openApplicationInStore(Babyscripts_Package);
                }
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "baby scripts");
                break;
            case 5:
                fragmentClass = WebViewFragment.class;
                url = getResources().getString(R.string.madeline_url);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "madeline rx");
                break;
            case 6:
                fragmentClass = WebViewFragment.class;
                url = getResources().getString(R.string.ten_lb_throwdown_url);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "10lb. throwdown");
                break;
            case 7:
                if (isRadOncInstalled==true) {
                    launchApplication(RadOnc_Package);
                }
                else{
                    openApplicationInStore(RadOnc_Package);
                }
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,"rad onc");
                break;
            case 8:
                fragmentClass = WebViewFragment.class;
                url = getResources().getString(R.string.newborn_url);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "newborn");
                break;
            case 9:
                fragmentClass = WebViewFragment.class;
                url = getResources().getString(R.string.careerops_url);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "careers");
                break;
            // Builds an ACTION_MAIN intent aimed at the component in chromeApp, with the launcher
            // category and the URL as data. If that component cannot be found, the start below
            // falls back to a plain ACTION_VIEW for the same URL.
            case 10:
                url = getResources().getString(R.string.elvera_url);
                String chromeApp =  "com.android.chrome/com.android.chrome.Main";
                chromeClick = new Intent(Intent.ACTION_MAIN);
                chromeClick.setComponent(ComponentName.unflattenFromString(chromeApp));
                chromeClick.addCategory(Intent.CATEGORY_LAUNCHER);
                chromeClick.setData(Uri.parse(url));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "elvera web site");
                break;
            // Positions beyond 10 set nothing, yet the analytics event below is still logged,
            // without an item name.
            default:
                break;
        }
        try
        {
            // Any url other than the elvera site becomes a WebViewFragment. For the elvera url or
            // no url, fragmentClass is still null, so the catch ends with fragment null and the
            // browser intent, if one was built, is used instead.
            if (url != null && !url.equals(getResources().getString(R.string.elvera_url)))
                fragment = WebViewFragment.newInstance(url);
            else
                fragment = (Fragment) fragmentClass.newInstance();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundle);
        if(fragment != null) {
            // Replaces whatever occupies R.id.container through the manager holding this fragment;
            // the back-stack entry lets back return to this list.
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container, fragment).addToBackStack(null).commit();
        }
        else if(chromeClick != null) {
            try {
                startActivity(chromeClick);
            }
            catch (ActivityNotFoundException e){
                startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
            }
        }

    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which is the only
     * path to false; the returned info itself is not used.
     */
    private boolean isApplicationInstalled(String packageName)
    {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try
        {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            installed = false;
        }
        return installed;
    }

    /**
     * Tries the market: scheme first, which needs an installed store app to handle it; if no
     * activity handles it, falls back to the store's web page over http. Errors from the fallback
     * are not caught.
     */
    private void openApplicationInStore(String packageName)
    {
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        }
        catch (android.content.ActivityNotFoundException anfe)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * getLaunchIntentForPackage returns null for a package with no launcher activity, and then
     * nothing happens; an ActivityNotFoundException from startActivity is swallowed, so a failed
     * launch is silent.
     */
    private void launchApplication(String packageName)
    {
        try {
            PackageManager manager = context.getPackageManager();
            Intent i = manager.getLaunchIntentForPackage(packageName);
            if (i != null) {
                startActivity(i);
            }
        } catch (android.content.ActivityNotFoundException anfe) {

        }
    }
}

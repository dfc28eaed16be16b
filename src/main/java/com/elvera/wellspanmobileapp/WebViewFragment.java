/*
 * Shows one URL in a WebView with JavaScript on, a pull-to-refresh reload, back-key navigation
 * through page history and a progress bar while pages load. The URL arrives through the arguments
 * bundle set by newInstance and also picks the activity title from a fixed set of string
 * resources. Links with http or https stay in the view, mailto and tel links go to other apps, and
 * every other scheme is dropped.
 */
package com.elvera.wellspanmobileapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class WebViewFragment extends Fragment {
    // the fragment initialization parameter
    private static final String ARG_URL = "ulr";
    private String mUrl;
    private Menu mMenu;
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.

     * @return A new instance of fragment WebViewFragment.
     */
    public static WebViewFragment newInstance(String url) {
        // Storing the URL in the arguments bundle, not a field, lets the system restore it when it
        // recreates the fragment.
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mUrl stays null without arguments, but setUpNavandTitle calls mUrl.equals, so the
        // fragment must be built through newInstance.
        if (getArguments() != null) {
            mUrl = getArguments().getString(ARG_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);

        WebView myWebView = view.findViewById(R.id.webview);
        mProgressBar = view.findViewById(R.id.progress);
        WebSettings webSettings = myWebView.getSettings();
        // JavaScript is on, so loaded pages run their scripts inside the app.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The client shows the progress bar while each page loads and hides it once it finishes.
        myWebView.setWebViewClient(new MyWebClient(mProgressBar));
        myWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Check if the key event was the Back button and if there's history
                if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
                    myWebView.goBack();
                    return true;
                }
                // If it wasn't the Back key or there's no web page history, bubble up to the default
                // system behavior (probably exit the activity)
                return false;
            }
        });

        // Loading starts here, after the client is set, so the first page already drives the
        // progress bar.
        myWebView.loadUrl(mUrl);

        mSwipeLayout = view.findViewById(R.id.web_swipe_container);
        // The spinner is stopped right after the reload starts; loading progress then shows only
        // through the progress bar.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                myWebView.reload();
                mSwipeLayout.setRefreshing(false);
            }
        });

        // The refresh spinner cycles through these four colours.
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        setUpNavandTitle();

        return view;
    }

    private void setUpNavandTitle(){
        Resources res = this.getResources();

        // Titles match by exact string equality against URL resources; mywellspan_url and
        // prescription_refill_url share one title, and an unmatched URL leaves the activity title
        // as it was.
        if(mUrl.equals(res.getString(R.string.mywellspan_url)) || mUrl.equals(res.getString(R.string.prescription_refill_url))) {
            getActivity().setTitle(R.string.mywellspan_title);
        }else if(mUrl.equals(res.getString(R.string.find_facility_url))){
            getActivity().setTitle(R.string.find_facility_title);
        }else if(mUrl.equals(res.getString(R.string.find_provider_url))){
            getActivity().setTitle(R.string.find_provider_title);
        }else if(mUrl.equals(res.getString(R.string.walkin_url))){
            getActivity().setTitle(R.string.walkin_title);
        }else if(mUrl.equals(res.getString(R.string.newborn_url))){
            getActivity().setTitle(R.string.newborn_title);
        }else if(mUrl.equals(res.getString(R.string.careerops_url))){
            getActivity().setTitle(R.string.career_title);
        }else if(mUrl.equals(res.getString(R.string.privacy_url))){
            getActivity().setTitle(R.string.privacy_title);
        }
    }
    /**
     * Keeps ordinary web navigation inside the view and routes mail and phone links out to other
     * apps.
     */
    private class MyWebClient extends WebViewClient {
        private ProgressBar progressBar;

        public MyWebClient(ProgressBar progress) {
            progressBar = progress;
            // Shown as soon as the client is built, so the bar is visible before the first
            // page-start callback.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view,  String url) {
            super.onPageFinished(view,url);
            // ProgressBar.GONE is the inherited View.GONE constant.
            progressBar.setVisibility(ProgressBar.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();

            // Returning false lets the WebView load http and https itself.
            if (uri.toString().startsWith("http:") || uri.toString().startsWith("https:")) {
                return false;
            }

            if (uri.toString().startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO,uri);
                // With no installed app to handle the intent, the link is ignored.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }else if (uri.toString().startsWith("tel:")) {
                // ACTION_DIAL opens the dialer with the number filled in and places no call.
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }

            // Returning true stops the WebView for every other scheme too, so a link such as sms:
            // or a custom scheme does nothing.
            return true;
        }
    }
}

/*
 * Hosts the home screen. On creation it shows a disclosure dialog until the user accepts it, then
 * places either a refill screen or the features screen into the container. In parallel it starts a
 * background task that downloads a JSON list of in-app messages and parses it with Gson. If
 * DBHandler has not yet stored the first message's UID, the task records it and shows the message
 * in an expandable card. The card's views are looked up in onCreate before the task starts,
 * because the task's result callback writes to them.
 */
package com.elvera.wellspanmobileapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.elvera.wellspanmobileapp.Data.DBHandler;
import com.elvera.wellspanmobileapp.Util.Animations;

import java.lang.reflect.Type;
import java.util.List;

public class MainActivity extends BaseActivity
{
    private CardView cvMessage;
    private Button bDismiss;
    private Button bViewMore;
    private ImageView imgMessage;
    private TextView tvMessageTitle;
    private TextView tvMessage;
    private SharedPreferences prefs;

    /**
     * Enables AppCompat's loading of vector drawables from resources; as a static block it takes
     * effect before any instance of this activity inflates its layout.
     */
    static
    {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = getSharedPreferences(getString(R.string.prefs), Context.MODE_PRIVATE);
        // Declared final so the anonymous Continue listener below can capture it.
        final SharedPreferences.Editor editor = prefs.edit();

        // The false default means the dialog appears on first launch and on every later launch
        // until Continue has been pressed once.
        Boolean acceptedTerms = prefs.getBoolean(getString(R.string.acceptedTerms), false);

        if(acceptedTerms == false)
        {
            // setCancelable(false) stops back presses and outside taps from closing the dialog, so
            // Continue is the only way out and the only place the flag is written.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.MyDialogTheme).setCancelable(false);
            builder.setTitle(getString(R.string.disclosure_title));
            builder.setMessage(Html.fromHtml(getString(R.string.disclosure)));
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    editor.putBoolean(getString(R.string.acceptedTerms), true);
                    editor.apply();
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        cvMessage = findViewById(R.id.cvMessage);
        bDismiss = findViewById(R.id.bDismiss);
        bViewMore = findViewById(R.id.bViewMore);
        imgMessage = findViewById(R.id.imgMessage);
        tvMessageTitle = findViewById(R.id.tvMessageTitle);
        tvMessage = findViewById(R.id.tvMessage);
        // Must follow the findViewById calls, because it starts the message task, whose
        // onPostExecute writes to these fields.
        setUpMessageView();

        // A true isRefill extra pushes the refill screen onto the back stack. This check does not
        // look at savedInstanceState, so it also runs when the activity is recreated with the same
        // intent.
        Boolean isRefill = getIntent().getBooleanExtra("isRefill", false);
        Fragment fragment = null;

        if (isRefill == true)
        {
            try
            {
                fragment = RefillFragment.class.newInstance();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container, fragment).addToBackStack(null).commit();
        }
        else if (savedInstanceState == null)
        {
            // Only on first creation is the features screen placed, with no back-stack entry;
            // after recreation the fragment manager restores the existing one. It is also recorded
            // in currentFragment, a field from BaseActivity.
            fragment = new FeaturesFragment();
            currentFragment = fragment;
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container, fragment).commit();
        }
    }

    private void setUpMessageView() {
        bDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animations.collapse(cvMessage, 750, 0);
            }
        });

        bViewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        getInAppMessages();
    }

    private void getInAppMessages()
    {
        Message task = new Message();
        task.execute();
    }

    /**
     * Downloads and parses on a background thread, then updates the card in onPostExecute on the
     * main thread; _message_result carries the parsed list between the two.
     */
    private class Message extends AsyncTask<String, Void, String> {
        private List<com.elvera.wellspanmobileapp.Models.Message> _message_result;

        /**
         * Taken when the task object is created; used for the URL string resource and for
         * DBHandler.
         */
        Context context = MainActivity.this.getBaseContext();

        @Override
        protected String doInBackground(String... params) {
            // A null body from getMessages makes Gson return null, so _message_result stays null
            // and onPostExecute shows nothing; the returned empty string is not used.
            ParseResults(getMessages());
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            // Only the first message is displayed; the others only decide whether View more
            // appears. An empty result from getMessage means the UID was not stored yet, and it is
            // stored before display. For example, two new messages show the first with View more
            // visible; on the next launch nothing appears if that same message is still first.
            if(_message_result != null && !_message_result.isEmpty() ) {
                com.elvera.wellspanmobileapp.Models.Message msg = _message_result.get(0);
                DBHandler db = new DBHandler(context);
                String message = db.getMessage(msg.UID);
                if(message.isEmpty()) {
                    db.addMessage(msg.UID);
                    if(_message_result.size() > 1) {
                        bViewMore.setVisibility(View.VISIBLE);
                    } else {
                        bViewMore.setVisibility(View.GONE);
                    }
                    // Colors go through Color.parseColor, which takes forms such as #RRGGBB or
                    // #AARRGGBB; an empty value keeps the card's existing color.
                    if(!msg.Background.isEmpty())
                    {
                        int backgroundColor = Color.parseColor(msg.Background);
                        cvMessage.setCardBackgroundColor(backgroundColor);
                    }
                    // Only the image view's visibility depends on ImageUrl here, shown for a
                    // non-empty value and gone otherwise.
                    if(!msg.ImageUrl.isEmpty())
                    {
                        imgMessage.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        imgMessage.setVisibility(View.GONE);
                    }
                    tvMessageTitle.setText(msg.Title);
                    tvMessage.setText(msg.Body);
                    if(!msg.TextColor.isEmpty()) {
                        int textColor = Color.parseColor(msg.TextColor);
                        tvMessageTitle.setTextColor(textColor);
                        tvMessage.setTextColor(textColor);
                    }
                    Animations.expand(cvMessage, 750, 75);
                }
            }
        }

        /**
         * Returns null without any request when RestClient reports no connection; otherwise it
         * returns whatever GetData yields for the configured URL.
         */
        private String getMessages() {
            String url = context.getString(R.string.in_app_alerts_url);
            RestClient rc = new RestClient(MainActivity.this.getBaseContext());
            if(rc.checkConnection()) {
                return rc.GetData(url);
            }
            else {
                return null;
            }
        }

        private void ParseResults(String result){
            try {
                // The anonymous TypeToken subclass keeps the generic List<Message> type that
                // erasure would otherwise drop, so Gson builds Message objects.
                Type listType = new TypeToken<List<com.elvera.wellspanmobileapp.Models.Message>>() {
                }.getType();
                Gson gson = new Gson();
                _message_result = gson.fromJson(result, listType);
            } catch (JsonSyntaxException ex) {
                ex.printStackTrace();
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
}

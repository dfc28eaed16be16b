/*
 * Builds the feedback form and sets the title and up button. On Send it checks the message, then
 * runs a Feedback task with the e-mail and message.
 */
package com.elvera.wellspanmobileapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.elvera.wellspanmobileapp.Data.Feedback;

/**
 * Feedback form: the user's e-mail and message go to the data service through Data.Feedback.
 */
public class FeedbackFragment extends Fragment
{
    public FeedbackFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        final EditText email = view.findViewById(R.id.feedback_email);
        final EditText message = view.findViewById(R.id.feedback_message);

        // The casts below require the host to be an AppCompatActivity that has an action bar.
        getActivity().setTitle(R.string.feedback_title);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        view.findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A message of only spaces counts as empty: the field shows an error and nothing
                // is sent.
                if (message.getText().toString().trim().isEmpty())
                {
                    message.setError(getString(R.string.feedback_message_required));
                    return;
                }
                // The e-mail is trimmed but may be empty, and the message is sent untrimmed as
                // typed. Each tap starts a new task.
                new Feedback(getActivity(), email.getText().toString().trim(), message.getText().toString()).execute();
            }
        });
        return view;
    }
}

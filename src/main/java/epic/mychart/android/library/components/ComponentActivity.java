/*
 * Records a fragment's class name and argument bundle in an intent, then rebuilds that fragment
 * through the fragment factory when the screen first starts. Later screens arrive through
 * launchComponentFragment. Each one either replaces the current fragment on the back stack or
 * shows as a dialog. Up and back share one path, so the fragments on the stack unwind before the
 * screen closes.
 */
package epic.mychart.android.library.components;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;

import epic.mychart.android.library.R;

/**
 * Hosts the fragment of a component screen. The intent names the fragment's class and carries its
 * arguments, so the fragment must keep its state in its arguments.
 */
public class ComponentActivity extends AppCompatActivity implements IComponentHost {
    /**
     * The keys carry the class name as a prefix, so they do not clash with extras that callers or
     * subclasses add.
     */
    private static final String EXTRA_FRAGMENT_CLASS = "ComponentActivity.KEY_FRAGMENT_CLASS";
    private static final String EXTRA_FRAGMENT_ARGUMENTS = "ComponentActivity.KEY_FRAGMENT_ARGUMENTS";

    public static Intent createIntent(Context context, Fragment fragment) {
        Intent intent = new Intent(context, ComponentActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_CLASS, fragment.getClass().getName());
        // Only the arguments bundle travels, not the fragment instance. A fragment without
        // arguments stores null here.
        intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, fragment.getArguments());
        return intent;
    }

    /**
     * Adds a string to the arguments the hosted fragment gets.
     */
    public static Intent addStringExtra(Intent intent, String key, String value) {
        // Starts from the arguments already stored, so earlier keys are kept. A missing bundle
        // (the fragment had no arguments) is replaced by an empty one.
        Bundle arguments = intent.getBundleExtra(EXTRA_FRAGMENT_ARGUMENTS);
        if (arguments == null) {
            arguments = new Bundle();
        }
        arguments.putString(key, value);
        // Puts the bundle back so the intent holds it even when a new one was just made.
        intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, arguments);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_component_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // After a recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            // The factory builds the fragment from its class name. The arguments are set
            // afterwards, before the fragment is added.
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS));
            fragment.setArguments(getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGUMENTS));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.wp_component_fragment_container, fragment)
                    .commit();
        }
    }

    @Override
    public void launchComponentFragment(Fragment fragment, NavigationType navigationType) {
        // Only an ALERT request with a DialogFragment is shown as a dialog. An ALERT with any
        // other fragment falls through to a normal replace.
        if (navigationType == NavigationType.ALERT && fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).show(getSupportFragmentManager(), null);
            return;
        }
        // Because of addToBackStack, back pops to the previous fragment in the container instead
        // of closing the screen.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.wp_component_fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through the same back handling as the back key, so a fragment may take it first.
        getOnBackPressedDispatcher().onBackPressed();
        // Returning true tells the framework that Up was handled.
        return true;
    }
}

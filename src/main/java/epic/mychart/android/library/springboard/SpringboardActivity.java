/*
 * Builds a plain list of the springboard features that are both listed and enabled for the
 * signed-in person. Tapping a row starts that feature's screen through the intent
 * SpringboardIntentFactory makes.
 */
package epic.mychart.android.library.springboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The springboard: the enabled features the signed-in person may open, one row each.
 */
public class SpringboardActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Filled in the same order as the adapter's titles, so a row position indexes straight into
     * this list.
     */
    private final List<SpringboardFeature> features = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<>();
        for (SpringboardFeature feature : SpringboardFeature.values()) {
            if (feature.isListed() && feature.isFeatureEnabled()) {
                features.add(feature);
                titles.add(feature.getTitle(this));
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = SpringboardIntentFactory.createIntent(this, features.get(position));
        // The factory checks enablement again and returns null once the feature is no longer
        // enabled, in which case the tap does nothing.
        if (intent != null) {
            startActivity(intent);
        }
    }
}

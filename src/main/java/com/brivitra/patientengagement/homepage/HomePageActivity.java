/*
 * Flattens the menus held by MenusLiveModel into one list of text rows: each group name followed
 * by its indented items. A parallel rowItems list maps each row back to its item. A tap looks up
 * that item and hands its launch URI, with the current user, to the deep-link component.
 */
package com.brivitra.patientengagement.homepage;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The home page: the menu groups loaded at sign-in, each followed by its items. An item opens the
 * screen its link names through the registered deep-link component, for the signed-in user; a link
 * that cannot open shows the component's launch error.
 */
public class HomePageActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Same length and order as the adapter rows; group header rows hold null.
     */
    private final List<MenuItem> rowItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> rows = new ArrayList<>();
        // Reads the snapshot once, so menus loaded later appear only when the activity is created
        // again. For groups A[a1, a2] and B[b1], the rows are A, a1, a2, B, b1 and rowItems holds
        // null, a1, a2, null, b1.
        for (MenuGroup group : MenusLiveModel.getLoadedMenus()) {
            rows.add(group.getName());
            rowItems.add(null);
            for (MenuItem item : group.getMenuItems()) {
                rows.add("    " + item.getLabel());
                rowItems.add(item);
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MenuItem item = rowItems.get(position);
        IDeepLinkComponentAPI deepLinks = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        // A tap on a header row does nothing, and so does any tap when no deep-link component is
        // registered.
        if (item != null && deepLinks != null) {
            deepLinks.launchActivity(this, ContextProvider.get().getContext().getUser(), item.getLaunchUri(), null);
        }
    }
}

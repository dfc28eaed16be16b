package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.NetworkUtils;

import java.util.ArrayList;

/**
 * PagerAdapter for the login pages, one page per server.
 */
public class LoginPagerAdapter extends PagerAdapter {

    private final LayoutInflater inflater;
    /**
     * Cache of the views for pages that are currently instantiated, keyed by position. Entries are
     * added in instantiateItem and removed in destroyItem, so pages the ViewPager has not kept
     * have no entry.
     */
    private final SparseArray<View> itemViews;
    private final LoginItemHelper itemHelper;
    private final ArrayList<WebServer> servers;
    private final LoginActivity activity;

    public LoginPagerAdapter(LoginActivity activity, final ArrayList<WebServer> servers) {
        this.activity = activity;
        this.servers = servers;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemHelper = new LoginItemHelper(activity);
        this.itemViews = new SparseArray<>();
    }

    // A position is valid if it is in range and its view has been instantiated
    private boolean isValidPosition(int position) {
        // Rejects positions outside the server list and positions whose page is not currently
        // cached.
        return position >= 0 && itemViews.indexOfKey(position) > -1 && position < servers.size();
    }

    /**
     * Nothing is refreshed, neighbours included, unless the page at position is cached. Neighbours
     * without a cached view are skipped.
     */
    public void refreshNeighbors(boolean isRefresh, int position) {
        // Refresh the item at the position and its adjacent items
        if (position >= 0 && position < servers.size()) {
            // get item at the position
            View view = itemViews.get(position);
            if (view != null) {
                itemHelper.refresh(view, servers.get(position), isRefresh);
                // update the left item
                if (position > 0) {
                    View leftView = itemViews.get(position - 1);
                    if (leftView != null) {
                        itemHelper.refresh(leftView, servers.get(position - 1), isRefresh);
                    }
                }
                // update the right item
                if (position < servers.size() - 1) {
                    View rightView = itemViews.get(position + 1);
                    if (rightView != null) {
                        itemHelper.refresh(rightView, servers.get(position + 1), isRefresh);
                    }
                }
            }
        }
    }

    /**
     * These setters do not check the position. An uncached index hands the helper a null view.
     */
    public void setItemLoading(int itemIndex, boolean isLoading) {
        View itemView = itemViews.get(itemIndex);
        this.itemHelper.setLoading(itemView, isLoading);
    }

    public void setItemError(int itemIndex, boolean isError) {
        View itemView = itemViews.get(itemIndex);
        this.itemHelper.setError(itemView, isError);
    }

    public void setItemSelected(int itemIndex, boolean isSelected) {
        View itemView = itemViews.get(itemIndex);
        this.itemHelper.setSelected(itemView, isSelected);
    }

    @Override
    public String getPageTitle(int position) {
        return this.servers.get(position).getOrganizationName();
    }

    /**
    * Called when an item should be created
    * @param container The view, which is the ViewPager (collection) that the item will be contained in.
    * @param position Which index in the list of items the new item will be for.
    * @return The inflated view of the new item.
    */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        // grab the server that corresponds with the current position
        WebServer server = servers.get(position);
        // inflate the layout from XML
        view = inflater.inflate(R.layout.wp_login_item, container, false);
        // set up the item for its server
        itemHelper.setUpView(view, server, position);
        // place the item inside the ViewPager view - container is the ViewPager view
        container.addView(view);
        // "cache" the item
        itemViews.put(position, view);

        // Every page creation notifies the activity, except while onboarding is showing or in a
        // branded app.
        if (!SwitchOrganizationOnboardingView.isShowing() && !MyChartManager.isBrandedApp()) {
            activity.onPageInstantiated();
        }

        return view;
    }

    /**
    * @param view   Page view to check.
    * @param object Object returned from instantiateItem(ViewGroup, int).
    * @return Returns true if the view is the given object.
    */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the view itself, so a match means the same view.
        return view.equals(object);
    }

    /**
    * Removes the item's view from the container and drops it from the cache.
    * @param container The ViewPager holding the item.
    * @param position  Position of the item.
    * @param object    Object returned from instantiateItem(ViewGroup, int).
    */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        itemHelper.destroyView(view);
        // After removal, isValidPosition is false for this position until the page is instantiated
        // again.
        itemViews.remove(position);
    }

    public boolean isItemReady(int itemIndex) {
        return isValidPosition(itemIndex) && this.itemHelper.isReady(itemViews.get(itemIndex), servers.get(itemIndex));
    }

    public void resetItem(int itemIndex) {
        this.itemHelper.reset(itemViews.get(itemIndex));
    }

    @Override
    public int getCount() {
        // A null server list yields an empty pager.
        return this.servers != null ? servers.size() : 0;
    }

    /**
     * Activates the specified item if its position is valid.
     * @param itemIndex The index of the item to activate.
     */
    public void activateItem(int itemIndex) {
        if (isValidPosition(itemIndex)) {
            View view = itemViews.get(itemIndex);
            itemHelper.activate(view);
        }
    }

    /**
     * Deactivates the specified item if its position is valid.
     * @param itemIndex The index of the item to deactivate.
     */
    public void deactivateItem(int itemIndex) {
        if (isValidPosition(itemIndex)) {
            View view = itemViews.get(itemIndex);
            this.itemHelper.deactivate(view);
        }
    }



    /**
     * Reset all backgrounds to the default, then deactivate the selected item.
     */
    public void resetBackgrounds(int selectedItem) {
        // Iterates cache entries rather than positions, so only instantiated pages are reset. Each
        // page must contain the background ImageView.
        int itemsSize = itemViews.size();
        int backgroundImageId = R.id.wp_Loginitem_Background_ImageView;
        int backgroundId = R.drawable.branding_login_background;
        // loop through each item
        for (int i = 0; i < itemsSize; i++) {
            // set the default background image
            ImageView backgroundImage = itemViews.valueAt(i).findViewById(backgroundImageId);
            backgroundImage.setImageResource(backgroundId);
        }

        deactivateItem(selectedItem);
    }

    public void bindServer(int itemIndex, WebServer server) {
        this.itemHelper.bindServer(itemViews.get(itemIndex), server);
    }

    public boolean isItemAvailable(int itemIndex) {
        return isValidPosition(itemIndex) && this.itemHelper.isAvailable(itemViews.get(itemIndex), servers.get(itemIndex));
    }

    public boolean isItemRemovable(int itemIndex) {
        return isValidPosition(itemIndex) && this.itemHelper.isRemovable(itemViews.get(itemIndex), servers.get(itemIndex));
    }

    public void selectItem(int itemIndex) {
        if (isValidPosition(itemIndex)) {
            View currentView = itemViews.get(itemIndex);
            WebServer currentServer = servers.get(itemIndex);
            // The network check comes first. A removable item is then activated in preference to
            // selecting it, and an item that is neither removable nor available is left alone.
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                activity.showAlert(activity.getString(R.string.wp_generic_networkerror), activity.getString(R.string.wp_generic_networkerrortitle), false);
            } else if (isItemRemovable(itemIndex)) {
                activateItem(itemIndex);
            } else if (isItemAvailable(itemIndex)) {
                this.itemHelper.selectServer(currentView, currentServer);
            }
        }
    }

    /**
     * Always recreate the pages when the data set changes.
     */
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager destroy and recreate every page on
        // notifyDataSetChanged, which rebuilds the view cache from the current server list.
        return POSITION_NONE;
    }

}

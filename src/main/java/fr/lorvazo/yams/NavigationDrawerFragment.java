/*
 * Builds and manages the app's navigation drawer: a list of menu rows inside a DrawerLayout, tied
 * to the action bar home button. The host activity must implement NavigationDrawerCallbacks and
 * must call setUp after the view exists. onCreateView builds the list and its MenuAdapter, and
 * setUp wires the DrawerLayout, the end-side help drawer lock and the ActionBarDrawerToggle. A row
 * tap goes through selectItem, which ignores non-entry rows, checks the row, closes the drawer and
 * hands the entry's action number to the activity. The adapter flattens submenus into parallel
 * type and data lists, and displayPlayMenu adds or removes a third submenu at runtime.
 */
package fr.lorvazo.yams;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.SignInButton;

import java.util.ArrayList;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {
    /**
     * Tracks whether the user has opened the drawer manually; until then the drawer is
     * shown on launch.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Set only by setUp and null until then, which is why isDrawerOpen, selectItem and
     * onCreateOptionsMenu check it before use.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    /**
     * The fragment's own container view, looked up in the activity layout by setUp; it is the
     * drawer that gets opened, closed and queried.
     */
    private View mFragmentContainerView;

    /**
     * Loaded from the default shared preferences in onCreate and set true the first time the
     * drawer opens; while false and not restored from saved state, setUp opens the drawer on
     * launch.
     */
    private boolean mUserLearnedDrawer;

    /**
     * Replaced by both onCreateView and refresh; selectItem and displayPlayMenu always act on
     * whichever instance is current.
     */
    public MenuAdapter mMenuAdapter;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        final Context context = getActivity();
        final android.content.SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(context);
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // A non-null bundle means the fragment is being recreated; the flag set here stops setUp
        // from auto-opening the drawer a second time.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition =
                    savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

        // Reselect the last selected item, if any.
        if (mCurrentSelectedPosition >= 0)
            selectItem(mCurrentSelectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final LinearLayout v = (LinearLayout) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);

        mDrawerListView = v.findViewById(R.id.list);

        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every row tap goes through selectItem, which decides whether the row is
                // selectable at all.
                selectItem(position);
            }
        });

        // A new adapter holds only the two base submenus; the play submenu appears only after
        // displayPlayMenu(true).
        mMenuAdapter = new MenuAdapter(getActivity());
        mDrawerListView.setAdapter(mMenuAdapter);
        // Re-checks the row remembered across recreation; with no saved selection the position is
        // -1.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);

        ((YatzyApp) getActivity().getApplication()).mGameOptions = new GameOptions(getActivity(), v);

        // The sign-in button is wired only when the host is MainActivity, which receives its
        // clicks; a layout without the button is tolerated by the null check.
        if (getActivity() instanceof MainActivity) {
            SignInButton signInButton = v.findViewById(R.id.sign_in_button);

            if (signInButton != null) {
                signInButton.setColorScheme(SignInButton.COLOR_LIGHT);
                signInButton.setOnClickListener((MainActivity) getActivity());
            }
        }

        return v;
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp, since the layout is still null then.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Must run after the activity's content view is set, because the fragment's container is
        // looked up by id in the activity.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // keep the end (help) drawer closed until it is opened explicitly
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The host must be an AppCompatActivity with a support action bar; the home button becomes
        // the drawer indicator.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment is detached, when getActivity would
                // be null.
                if (!isAdded()) {
                    return;
                }

                // Closing the end help drawer locks it again, so the user cannot swipe it open and
                // only code can open it.
                if(drawerView.getId()==R.id.help_drawer)
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    android.content.SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    // apply writes in the background; the in-memory flag already holds the new
                    // value for this session.
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posting delays the indicator sync until after the layout pass, when the drawer's
                // restored open or closed state is known.
                mDrawerToggle.syncState();
            }
        });

        // Registering the toggle as listener is what makes the onDrawerOpened and onDrawerClosed
        // overrides above run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Discards the current adapter and builds one with only the base submenus, so a play submenu
     * shown earlier stays hidden until displayPlayMenu runs again.
     */
    public void refresh() {
        mMenuAdapter = new MenuAdapter(getActivity());
        mDrawerListView.setAdapter(mMenuAdapter);
        mMenuAdapter.setup();
        mMenuAdapter.notifyDataSetChanged();
    }

    private void selectItem(int position) {
        // Before onCreateView creates the adapter the type is -1, so the call does nothing; logo,
        // separator and subheader rows are ignored the same way.
        int itemType = mMenuAdapter != null ? mMenuAdapter.getItemViewType(position) : -1;

        if(itemType!=MenuAdapter.TYPE_ENTRY)
            return;

        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            // The callback receives the entry's action number, not its row position; with the play
            // submenu shown, row 12 maps to action 9.
            long realPosition = mMenuAdapter.getItemId(position);
            mCallbacks.onNavigationDrawerItemSelected((int) realPosition);
        }
    }

    /**
     * Requires onCreateView to have created the adapter first.
     */
    public void displayPlayMenu(Boolean display) {
        mMenuAdapter.displayPlayMenu(display);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time if the host activity does not implement the callbacks.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selections made after detach never reach the old activity; selectItem skips
        // the callback while it is null.
        mCallbacks = null;
    }

    /**
     * -1 means nothing selected; the value is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private int mCurrentSelectedPosition = -1;
    private boolean mFromSavedInstanceState;
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Requires setUp to have created the toggle before any configuration change arrives.
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button tap to open or close the drawer; other items fall
        // through to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Updates the action bar to show the global app 'context', rather than just what's in the
     * current screen.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
    }

    private ActionBar getActionBar() {
        // The support action bar can be null when the activity theme has none; callers here use it
        // without a check.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int action);
    }

    /**
     * Presents the submenus as one flat list: mTypes holds each row's type and mData the payload
     * at the same index (null for logo and separator, a string resource id for a subheader, an
     * Entry for an entry).
     */
    private class MenuAdapter extends BaseAdapter {

        /**
         * These four values are the row view types, so they must stay within 0 to
         * getViewTypeCount()-1.
         */
        private static final int TYPE_LOGO = 0;
        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_SUBHEADER = 2;
        private static final int TYPE_ENTRY = 3;

        private LayoutInflater mInflater;
        private ArrayList<Object> mData;
        private ArrayList<Integer> mTypes;

        /**
         * Indexes 0 and 1 hold the base submenus built in the constructor; index 2, when present,
         * holds the play submenu.
         */
        private ArrayList<Submenu> mSubmenus = new ArrayList<>();

        private class Submenu {
            int mTitleResource;
            Entry[] mEntries;

            Submenu(int title, Entry[] entries) {
                mTitleResource = title;
                mEntries = entries;
            }
        }

        private class Entry {
            int mIconResource;
            int mLabelResource;
            /**
             * Action number passed to NavigationDrawerCallbacks when the row is selected.
             */
            int mAction;
            /**
             * Color resource used to tint the icon; 0 leaves the icon untinted.
             */
            int mTintRes;

            Entry(int icon, int label, int action, int tintRes) {
                mIconResource = icon;
                mLabelResource = label;
                mAction = action;
                mTintRes = tintRes;
            }
        }

        /**
         * Kept out of mSubmenus until displayPlayMenu(true) appends it; its non-zero title
         * produces a subheader row.
         */
        private Submenu mPlaySubmenu = new Submenu(R.string.submenu_gplay, new Entry[]{
            new Entry(R.drawable.games_leaderboards, R.string.gplay_scores, 8, 0),
            new Entry(R.drawable.games_achievements, R.string.gplay_achievements, 9, 0),
            new Entry(R.drawable.ic_clear_grey600_24dp, R.string.gplay_signout, 10, 0),
        });

        Context mContext;
        /**
         * Row count cached by setup from the size of mTypes.
         */
        int mCount;

        MenuAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);

            ArrayList<Entry> listPlay = new ArrayList<>();
            listPlay.add(new Entry(R.drawable.ic_help_grey600_24dp, R.string.tutorial, 1, 0));
            listPlay.add(new Entry(R.drawable.ic_person_outline_grey600_24dp, R.string.unjoueur, 2, 0));
            listPlay.add(new Entry(R.drawable.ic_people_outline_grey600_24dp, R.string.plusieursjoueurs, 3, 0));
            listPlay.add(new Entry(R.drawable.ic_public_grey600_24dp, R.string.joueursnetwork, 4, 0));
            listPlay.add(new Entry(R.drawable.ic_format_list_numbered_grey600_24dp, R.string.local_scores, 5, 0));
            Entry[] playEntries = new Entry[listPlay.size()];
            listPlay.toArray(playEntries);
            // Title 0 means setup emits no subheader row for this submenu.
            mSubmenus.add(new Submenu(0, playEntries));

            ArrayList<Entry> listShare = new ArrayList<>();
            listShare.add(new Entry(R.drawable.ic_settings_grey600_24dp, R.string.local_players_settings, 6, 0));
            listShare.add(new Entry(R.drawable.ic_share_black_24dp, R.string.app_invite_friends, 13, R.color.material_grey_600));
            Entry[] shareEntries = new Entry[listShare.size()];
            listShare.toArray(shareEntries);
            mSubmenus.add(new Submenu(0, shareEntries));

            setup();
        }

        /**
         * Rebuilds both parallel lists from mSubmenus: the first submenu opens with a logo row,
         * each later one with a separator, then an optional subheader, then one row per entry. The
         * two base submenus give 9 rows (logo, 5 entries, separator, 2 entries); the play submenu
         * adds separator, subheader and 3 entries for 14.
         */
        private void setup() {
            Boolean setupLogo = true;
            mData = new ArrayList<>();
            mTypes = new ArrayList<>();
            for (Submenu submenu : mSubmenus) {
                if(setupLogo) {
                    mTypes.add(TYPE_LOGO);
                    mData.add(null);
                }
                else {
                    mTypes.add(TYPE_SEPARATOR);
                    mData.add(null);
                }
                setupLogo = false;

                if(submenu.mTitleResource!=0) {
                    mTypes.add(TYPE_SUBHEADER);
                    mData.add(submenu.mTitleResource);
                }
                for (int i=0; i<submenu.mEntries.length; i++) {
                    mTypes.add(TYPE_ENTRY);
                    mData.add(submenu.mEntries[i]);
                }
            }
            mCount = mTypes.size();
        }

        void displayPlayMenu(Boolean display) {
            // The size checks make both calls repeatable: showing twice adds no second copy, and
            // hiding removes index 2 only when it exists.
            if(display && mSubmenus.size()<3)
                mSubmenus.add(mPlaySubmenu);
            if(!display && mSubmenus.size()==3)
                mSubmenus.remove(2);
            setup();
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Indexes mTypes directly, so a position outside 0 to getCount()-1 throws.
            return mTypes.get(position);
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of TYPE_ constants, because the list recycles views per type.
            return 4;
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; row contents are read from mData instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            int type = getItemViewType(position);
            switch(type) {
                case TYPE_LOGO:
                case TYPE_SEPARATOR:
                case TYPE_SUBHEADER:
                    // Rows without an entry have no action and report id 0.
                    return 0;
                case TYPE_ENTRY:
                    return ((Entry) mData.get(position)).mAction;
            }
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            int type = getItemViewType(position);
            switch(type) {
                case TYPE_LOGO:
                    return getViewLogo(position, view, parent);
                case TYPE_SEPARATOR:
                    return getViewSeparator(position, view, parent);
                case TYPE_SUBHEADER:
                    return getViewSubheader(position, view, parent);
                case TYPE_ENTRY:
                    return getViewEntry(position, view, parent);
            }
            return null;
        }

        private View getViewLogo(int position, View view, ViewGroup parent) {
            // Always inflates a new view and ignores any recycled one.
            view = mInflater.inflate(R.layout.item_menu_logo, parent, false);
            return view;
        }

        private View getViewSeparator(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = mInflater.inflate(R.layout.item_menu_separator, parent, false);
            }
            return view;
        }

        private View getViewSubheader(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = mInflater.inflate(R.layout.item_menu_subheader, parent, false);
                ViewHolderSubheader holder = new ViewHolderSubheader();
                holder.labelText = view.findViewById(R.id.titleText);
                view.setTag(holder);
            }

            ViewHolderSubheader holder = (ViewHolderSubheader) view.getTag();
            // Subheader rows store a string resource id in mData.
            int resourceId = (int) mData.get(position);
            String text = getResources().getString(resourceId);
            holder.labelText.setText(text);
            return view;
        }

        private View getViewEntry(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = mInflater.inflate(R.layout.item_menu_entry, parent, false);
                ViewHolderEntry holder = new ViewHolderEntry();
                holder.iconImg = view.findViewById(R.id.iconView);
                holder.labelText = view.findViewById(R.id.titleText);
                view.setTag(holder);
            }

            ViewHolderEntry holder = (ViewHolderEntry) view.getTag();
            Entry entry = (Entry) mData.get(position);
            holder.iconImg.setImageResource(entry.mIconResource);
            // A recycled row may still carry the tint of an earlier entry, so untinted entries
            // must clear the filter.
            if(entry.mTintRes!=0)
                holder.iconImg.setColorFilter(ContextCompat.getColor(getContext(),entry.mTintRes));
            else
                holder.iconImg.clearColorFilter();
            String text = getResources().getString(entry.mLabelResource);
            holder.labelText.setText(text);
            return view;
        }

        private class ViewHolderSubheader {
            TextView labelText;
        }

        private class ViewHolderEntry {
            ImageView iconImg;
            TextView labelText;
        }
    }
}

/*
 * Hosts the app's screens. onCreate wires the toolbar, the left menu drawer and the right drawer,
 * builds a Google Games client and takes the Firebase auth instance, and shows the home screen
 * only on a fresh start. Menu choices arrive as numbered actions in
 * onNavigationDrawerItemSelected, which the home buttons reuse. Each in-app screen goes through
 * showFragment, which resets the toolbar and locks the right drawer before replacing
 * R.id.container. Games call back through the toolbar, score board and net game interfaces to set
 * the title, totals, spinner and drawer contents. The Games client connects in onStart unless the
 * user signed out explicitly, and disconnects in onStop.
 */
package fr.lorvazo.yams;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Locale;

import fr.lorvazo.yams.helpers.Preferences;
import fr.lorvazo.yams.scores.ScoresActivity;
import fr.lorvazo.yams.settings.PlayersActivity;
import fr.lorvazo.yams.settings.ToolbarInterface;

/**
 * Launcher: the toolbar, the screens in R.id.container, the menu drawer on the left and the
 * help or score board drawer on the right.
 */
public class MainActivity extends AppCompatActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks, View.OnClickListener, ToolbarInterface,
        BaseGame.ScoreBoardInterface, NetGameInterface, StartFragment.OnGameFreedListener,
        GoogleApiClient.ConnectionCallbacks {

    /**
     * Built once in onCreate, connected in onStart or by the sign-in button, and disconnected in
     * onStop or by action 10; a successful connection reaches onConnected.
     */
    public GoogleApiClient mGoogleApiClient;
    /**
     * Taken in onCreate; onStart asks for an anonymous sign-in whenever no user is current,
     * without waiting for the result.
     */
    public FirebaseAuth mAuth;
    /**
     * Country part of the default locale read in onCreate, for example "FR" for fr_FR; Locale
     * gives an empty string when the locale has no country.
     */
    public String myCountryCode;

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private DrawerLayout mDrawerLayout;
    /**
     * Toolbar text for the running total; showFragment empties it on every screen change.
     */
    private TextView mTotalScore;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        mTotalScore = findViewById(R.id.total_score);
        mProgressBar = findViewById(R.id.progress_bar);
        mDrawerLayout = findViewById(R.id.drawer_layout);

        // The drawer fragment is declared in the layout, so it exists only after setContentView,
        // and setUp needs the DrawerLayout found just above.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, mDrawerLayout);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .build();
        mAuth = FirebaseAuth.getInstance();
        myCountryCode = Locale.getDefault().getCountry();

        // On recreation the fragment manager puts back the screen that was in the container, so
        // adding the home screen again would replace a game in progress.
        if (savedInstanceState == null)
            showFragment(HomeFragment.newInstance());
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mAuth.getCurrentUser() == null)
            mAuth.signInAnonymously();
        // The explicit sign-out flag is set by action 10 and cleared by the sign-in button; while
        // it is set, no start reconnects the Games client.
        if (!Preferences.getExplicitGoogleSignout(this))
            mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The Play Games menu items are shown here and hidden again by action 10.
        mNavigationDrawerFragment.displayPlayMenu(true);
    }

    /**
     * Every screen change passes here, so a game's title, subtitle and total never linger on the
     * next screen; the right drawer stays locked closed until rightDrawerLock(false) is called.
     */
    private void showFragment(Fragment fragment) {
        setTitle(getString(R.string.app_name));
        setSubtitle(null);
        setTotalScore("");
        rightDrawerLock(true);
        // commit() schedules the replacement on the main thread, so the new fragment is not yet in
        // the container when this returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onNavigationDrawerItemSelected(int action) {
        // Action numbers come from NavigationDrawerFragment and from onClick; 7, 11, 12 and any
        // number not listed do nothing.
        switch (action) {
            case 1:
                showFragment(TutoGame.newInstance());
                break;
            case 2:
                // The solo game always uses slot 0's name, whether or not that slot is marked
                // present.
                ArrayList<String> playerNames = new ArrayList<>();
                playerNames.add(Preferences.getPlayerName(this, 0));
                showFragment(BaseGame.newInstance(playerNames));
                break;
            case 3:
                // With nobody marked present in the settings, only a toast is shown and the
                // current screen stays.
                ArrayList<String> presentPlayers = Preferences.getPresentPlayers(this);
                if (presentPlayers.isEmpty())
                    Toast.makeText(this, R.string.wait_players, Toast.LENGTH_SHORT).show();
                else
                    showFragment(BaseGame.newInstance(presentPlayers));
                break;
            case 4:
                showFragment(JoinFragment.Companion.newInstance(Preferences.getPlayerName(this, 0)));
                break;
            case 5:
                // Flags 0 opens the local tab with no rank highlighted; 1001 is passed on as the
                // request code.
                showHighscores(0, null, null, null, null, 1001);
                break;
            case 6:
                startActivity(new Intent(this, PlayersActivity.class));
                break;
            case 8:
                startActivity(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient));
                break;
            case 9:
                startActivity(Games.Achievements.getAchievementsIntent(mGoogleApiClient));
                break;
            case 10:
                // The flag is stored before signing out, so the next onStart leaves the client
                // disconnected; the menu then hides the Play Games items.
                Preferences.setExplicitGoogleSignout(this, true);
                Games.signOut(mGoogleApiClient);
                mGoogleApiClient.disconnect();
                mNavigationDrawerFragment.displayPlayMenu(false);
                break;
            case 13:
                // A plain text share lets the user pick any app that accepts text.
                Intent invitation = new Intent(Intent.ACTION_SEND);
                invitation.setType("text/plain");
                invitation.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_invite_text));
                startActivity(invitation);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clearing the flag lets each later onStart connect again.
        if (id == R.id.sign_in_button) {
            Preferences.setExplicitGoogleSignout(this, false);
            mGoogleApiClient.connect();
        } else if (id == R.id.button_play) {
            // Play and Scores reuse drawer actions 3 and 5, so the Play button starts a game with
            // the present players.
            onNavigationDrawerItemSelected(3);
        } else if (id == R.id.button_scores) {
            onNavigationDrawerItemSelected(5);
        } else if (id == R.id.button_more) {
            startActivity(new Intent(this, DiscoverActivity.class));
        }
    }

    /**
     * Opens ScoresActivity on the world tab when bit 1 of flags is set, else on the local tab,
     * with the given ranks highlighted.
     */
    public void showHighscores(int flags, Integer localRank, Integer allRank, Integer dayRank,
                               Integer weekRank, int requestCode) {
        // Each rank is put as an extra only when given, so a null rank leaves its key out of the
        // intent.
        Intent intent = new Intent(this, ScoresActivity.class);
        if (localRank != null)
            intent.putExtra(ScoresActivity.EXTRA_LOCAL_RANK, localRank.intValue());
        if (allRank != null)
            intent.putExtra(ScoresActivity.EXTRA_ALL_RANK, allRank.intValue());
        if (dayRank != null)
            intent.putExtra(ScoresActivity.EXTRA_DAY_RANK, dayRank.intValue());
        if (weekRank != null)
            intent.putExtra(ScoresActivity.EXTRA_WEEK_RANK, weekRank.intValue());
        // Only the lowest bit picks the tab: flags 3 gives 3 & 1 = 1 and the world tab, flags 2
        // gives 0 and the local tab.
        intent.putExtra(ScoresActivity.EXTRA_INITIAL_PAGE, (flags & 1) != 0
                ? ScoresActivity.HIGHSCORES_TAB_NET_ALL : ScoresActivity.HIGHSCORES_TAB_LOCAL);
        startActivityForResult(intent, requestCode);
    }

    public void rightDrawerOpen() {
        mDrawerLayout.openDrawer(GravityCompat.END);
    }

    public void rightDrawerLock(Boolean lock) {
        // LOCK_MODE_LOCKED_CLOSED stops the user from swiping the drawer open, although openDrawer
        // still opens it.
        mDrawerLayout.setDrawerLockMode(lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                : DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
    }

    /**
     * The right drawer shows the score board for several players, the combinations help for one.
     */
    @Override
    public void setPlayerNames(ArrayList<String> playerNames) {
        Fragment drawer;
        // More than one name gets a new score board that holds the names; one name or none gets
        // the combinations help.
        if (playerNames.size() > 1) {
            ScoresDrawerFragment scoresDrawer = ScoresDrawerFragment.newInstance();
            scoresDrawer.setPlayerNames(playerNames);
            drawer = scoresDrawer;
        } else {
            drawer = HelpDrawerFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.help_drawer, drawer).commit();
    }

    @Override
    public void setPoints(int player, Points points) {
        Fragment drawer = getSupportFragmentManager().findFragmentById(R.id.help_drawer);
        // Points reach the board only when the right drawer holds a ScoresDrawerFragment; with the
        // help drawer they are dropped.
        if (drawer instanceof ScoresDrawerFragment)
            ((ScoresDrawerFragment) drawer).setPoints(player, points);
    }

    @Override
    public void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void setSubtitle(Integer resId) {
        // A null id clears the subtitle; any other value is looked up as a string resource.
        getSupportActionBar().setSubtitle(resId == null ? null : getString(resId));
    }

    @Override
    public void setTotalScore(String score) {
        mTotalScore.setText(score);
    }

    @Override
    public void setProgressbarVisible(Boolean visible) {
        // GONE rather than INVISIBLE, so the hidden bar takes no room in the toolbar.
        mProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void startNetGame(String code, String playerName) {
        // The net game screen also goes through showFragment, so the toolbar is reset before it
        // takes over.
        showFragment(NetGame.newInstance(code, playerName));
    }

    @Override
    public void endNetGame(String code) {
        // The code is not used; every finished net game sends the player home with a long toast.
        showFragment(HomeFragment.newInstance());
        Toast.makeText(this, R.string.game_is_finished, Toast.LENGTH_LONG).show();
    }

    @Override
    public void gameFreed() {
        // A freed game sends the player back to the list of games, joined under slot 0's name.
        showFragment(JoinFragment.Companion.newInstance(Preferences.getPlayerName(this, 0)));
    }
}

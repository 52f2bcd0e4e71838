/*
 * Runs a local game of five dice for one or more players on one device, and sends the final score
 * to the local database, a Google Play Games leaderboard and Firestore. Dice, players and the
 * current index live in the GameState held in mGameState, which is rebuilt from the fragment
 * arguments or from a saved Bundle. A turn loops through throwDice, onThrown after the roll, then
 * onPointClick and, after a short delay, nextPlayer and playTurn. The game ends once the next
 * player in turn is finished. The winner's score then goes through saveScore and
 * saveScoreToFirestore, and FirebaseScoreSaveFinish shows the highscores. onAttach must run before
 * onCreateView, because the view setup uses mApp and the two activity interfaces.
 */
package fr.lorvazo.yams;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import fr.lorvazo.yams.handlers.HelpHandler;
import fr.lorvazo.yams.helpers.Db;
import fr.lorvazo.yams.helpers.MyToast;
import fr.lorvazo.yams.helpers.Preferences;
import fr.lorvazo.yams.helpers.RemoteConfig;
import fr.lorvazo.yams.settings.ToolbarInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Acts as the listener for dice, points, game options and the help handler. The host activity must
 * be a MainActivity that also implements ToolbarInterface and ScoreBoardInterface, because several
 * methods cast mActivity or rely on those interfaces.
 */
public class BaseGame extends Fragment implements SwipeRefreshLayout.OnRefreshListener, Dice.OnThrownListener, Dice.OnDiceClickListener, Points.OnPointClickListener, GameOptions.OnGameOptionChangeListener, HelpHandler.HelpInterface {
    private YatzyApp mApp;
    /**
     * Taken from MainActivity in onCreateView. saveScore submits to the leaderboard only when this
     * client reports connected.
     */
    GoogleApiClient mGoogleApiClient = null;
    private static final String ARG_PLAYER_NAMES = "playerNames";

    private SwipeRefreshLayout swipeView;
    private ImageView btn_roll;
    private MenuItem extraMenuItem;

    private boolean inExtra = false;

    private boolean rewarded=false;
    private int loadFails=0;

    View mRootView;
    HelpHandler mHelpHandler;

    /**
     * Set by onDiceClick to whether every die is held, and read by onDiceClickedAlert to pick the
     * hint text.
     */
    private Boolean allFixed;

    private static final String ARG_PLAY_INVITATION = "playInvitation";
    private GameState mGameState;

    /**
     * Handle returned when the option listener is registered. onDestroy uses it to unregister and
     * then nulls it, so removal happens once.
     */
    Integer mListenerHandle = null;

    /**
     * Use this factory method to create a new instance of BaseGame
     * using the provided parameters.
     *
     * @param playerNames names of players
     * @return A new instance of fragment BaseGame.
     */
    public static BaseGame newInstance(ArrayList<String> playerNames) {
        BaseGame fragment = new BaseGame();
        Bundle args = new Bundle();
        // The list is stored as a Serializable. initPlayersFromArgs reads it back only when the
        // game state holds no names yet.
        args.putSerializable(ARG_PLAYER_NAMES, playerNames);
        fragment.setArguments(args);
        return fragment;
    }

    public BaseGame() {
        // Required empty public constructor
    }

    /**
     * Dice, players and current player of the running game.
     */
    private class GameState {

        /**
         * Stays null until it is filled from the fragment arguments or from a restored Bundle. In
         * a solo game, endGame may replace entry 0 with the name the player typed.
         */
        public ArrayList<String> argPlayerNames=null;
        /**
         * Index into mPlayers of the player whose turn it is. It is also the player index passed
         * to the scoreboard.
         */
        private int iPlayer;
        private ArrayList<Player> mPlayers;
        private Player mCurrentPlayer = null;
        public Dice[] dice;
        /**
         * Starts at -1. Here it is only written by saveState and read back by restoreState.
         */
        private int adPosition = -1;

        /**
         * Set the local player to be the first one.
         */
        void firstLocalPlayer()
        {
            iPlayer = 0;
            mCurrentPlayer = mPlayers.get(iPlayer);
        }

        /**
         * Set the local player to be the next one. If we reach the end of the list wrap it up
         * back to the first player.
         */
        void nextLocalPlayer()
        {
            // The modulo wraps the index: with 3 players, index 2 becomes (2+1)%3 = 0, the first
            // player. At least one player must exist.
            iPlayer = (iPlayer+1)%mPlayers.size();
            mCurrentPlayer = mPlayers.get(iPlayer);
        }

        /**
         * Each die writes its own keys, and players are saved under the prefix "Local" with
         * 1-based indexes. nPlayers lets restoreState rebuild the same number of players.
         */
        void saveState(Bundle out) {
            if (argPlayerNames!=null)
                out.putSerializable("argPlayerNames",argPlayerNames);
            out.putInt("iPlayer", iPlayer);
            out.putInt("adPosition", adPosition);
            for (Dice aDice:dice)
                aDice.saveState(out);
            out.putInt("nPlayers", mPlayers.size());
            for (int i = 0; i < mPlayers.size(); i++) {
                mPlayers.get(i).saveState(out, "Local", i + 1);
            }
        }

        /**
         * The dice array and mRootView must already exist, because the restored players are built
         * against them. onCreateView creates the dice just before calling this.
         */
        void restoreState(Bundle in){

            // The result is null when no names were saved under this key.
            argPlayerNames = (ArrayList<String>) in.getSerializable("argPlayerNames");

            iPlayer = in.getInt("iPlayer");
            adPosition = in.getInt("adPosition");

            for (int i=0; i<dice.length; i++) {
                dice[i].restoreState(in, i + 1);
                dice[i].restore();
            }

            int nPlayers = in.getInt("nPlayers");

            mPlayers = new ArrayList<>();
            for (int i = 0; i < nPlayers; i++) {
                // Uses the same "Local" prefix and 1-based index that saveState wrote, so each
                // player reads its own keys.
                mPlayers.add(new Player(getActivity(), BaseGame.this, mRootView, dice, in, "Local", i + 1, true));
            }

            // Skipped when the Bundle held no players, which leaves mCurrentPlayer null.
            if (nPlayers > 0 && iPlayer >= 0) {
                mCurrentPlayer = mPlayers.get(iPlayer);
                mCurrentPlayer.mTurns.setFixedTurn(mCurrentPlayer.mTurns.mTurn);

                mCurrentPlayer.mPoints.redisplay();

                // If the current player had no rolls left, rolling stays disabled so only a
                // combination can be picked.
                swipeSetEnabled(!mCurrentPlayer.mTurns.isFinished());

                for (Dice aDice:dice)
                    aDice.setEnabled(!mCurrentPlayer.mTurns.isFinished());
            }
        }
    }

    private void initPlayersFromArgs()
    {
            // Replaces the player list with new Player objects, one per name, in list order. With
            // no names the list stays empty.
            mGameState.mPlayers = new ArrayList<>();

            // Names already held take precedence over the fragment arguments, so a name typed in
            // endGame survives restartGame.
            if (mGameState.argPlayerNames==null)
                mGameState.argPlayerNames = (ArrayList<String>) getArguments().getSerializable(ARG_PLAYER_NAMES);

            if (mGameState.argPlayerNames!=null) {
                for (String argPlayerName : mGameState.argPlayerNames) {
                    mGameState.mPlayers.add(new Player(getActivity(), this, mRootView, mGameState.dice, argPlayerName, true));
                }
            }
    }

    /**
     * Firestore snapshot registration made by WaitRankComputed. It is removed when a new wait
     * starts, when a rank arrives, or in onDestroy.
     */
    private ListenerRegistration listener=null;

    private ToolbarInterface mToolbarInterfaceListener = null;
    private ScoreBoardInterface mScoreBoardInterface = null;

    /**
     * Implemented by the host activity. setPlayerNames is called when a fresh game is set up, and
     * setPoints after each chosen combination.
     */
    public interface ScoreBoardInterface {
        void setPoints(int player, Points points);
        void setPlayerNames(ArrayList<String> playerNames);
    }

    /**
     * Called when the fragment is attached to its activity.
     */
    private Activity mActivity;
    @Override
    public void onAttach(Activity activity) {
        // Each cast below fails at once with a ClassCastException naming the missing type. mApp
        // and both interfaces are needed later by onCreateView and the game flow.
        super.onAttach(activity);
        mActivity = activity;

        try {
            mApp = (YatzyApp) mActivity.getApplication();
        } catch (ClassCastException e) {
            throw new ClassCastException(mActivity.getApplication().toString() + "must implement YatzyApp");
        }

        try {
            mToolbarInterfaceListener = (ToolbarInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ToolbarInterface");
        }

        try {
            mScoreBoardInterface = (ScoreBoardInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ScoreBoardInterface");
        }
    }

    @Override
    public void onDetach(){
        // The display helpers check this field for null, so callbacks that arrive after detach,
        // such as a Firestore result, skip toolbar updates.
        mToolbarInterfaceListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_main, container, false);
        mHelpHandler = new HelpHandler(this);

        setHasOptionsMenu(true);

        swipeView = mRootView.findViewById(R.id.swipe);

        // Offsets the refresh spinner using the swipe_start and swipe_end dimensions.
        swipeView.setProgressViewOffset(true, getResources().getDimensionPixelSize(R.dimen.swipe_start), getResources().getDimensionPixelSize(R.dimen.swipe_end));

        btn_roll = mRootView.findViewById(R.id.btn_roll);
        if(btn_roll != null){
            btn_roll.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // The button rolls only the dice that are not held, the same as a swipe.
                    throwDice(false);
                }
            });
        }

        // Requires the host to be a MainActivity.
        mGoogleApiClient = ((MainActivity)mActivity).mGoogleApiClient;

        // Both branches build the same five dice, each tied to its view and hold marker and
        // numbered 1 to 5. The restore branch needs them built before restoreState fills them.
        if (savedInstanceState!=null){
            mGameState = new GameState();
            mGameState.dice = new Dice[]{
                    new Dice(mActivity, mRootView.findViewById(R.id.dice1), mRootView.findViewById(R.id.fix1), 1),
                    new Dice(mActivity, mRootView.findViewById(R.id.dice2), mRootView.findViewById(R.id.fix2), 2),
                    new Dice(mActivity, mRootView.findViewById(R.id.dice3), mRootView.findViewById(R.id.fix3), 3),
                    new Dice(mActivity, mRootView.findViewById(R.id.dice4), mRootView.findViewById(R.id.fix4), 4),
                    new Dice(mActivity, mRootView.findViewById(R.id.dice5), mRootView.findViewById(R.id.fix5), 5)};

            // Dice clicks go to onDiceClick, which updates allFixed and the swipe state.
            for (Dice aDice:mGameState.dice)
                aDice.setOnDiceClickListener(this);

            //restore values
            mGameState.restoreState(savedInstanceState);

            if (mGameState.mCurrentPlayer!=null)
                displayPlayerInToolbar(mGameState.mCurrentPlayer.mName);
        }
        else{
            mGameState = new GameState();
            mGameState.dice = new Dice[]{
                    new Dice(mActivity, mRootView.findViewById(R.id.dice1), mRootView.findViewById(R.id.fix1), 1),
                    new Dice(mActivity, mRootView.findViewById(R.id.dice2), mRootView.findViewById(R.id.fix2), 2),
                    new Dice(mActivity, mRootView.findViewById(R.id.dice3), mRootView.findViewById(R.id.fix3), 3),
                    new Dice(mActivity, mRootView.findViewById(R.id.dice4), mRootView.findViewById(R.id.fix4), 4),
                    new Dice(mActivity, mRootView.findViewById(R.id.dice5), mRootView.findViewById(R.id.fix5), 5)};

            for (Dice aDice:mGameState.dice)
                aDice.setOnDiceClickListener(this);

            initPlayersFromArgs();
        }

        // Registers for game option changes. The handle is kept for onDestroy.
        mListenerHandle = mApp.mGameOptions.addOptionChangeListener(this);

        swipeView.setOnRefreshListener(this);

        // Only for a fresh game: the scoreboard gets the names, and startGame runs 1000 ms later
        // through a Handler on the current thread.
        if (savedInstanceState==null) {
            mScoreBoardInterface.setPlayerNames(mGameState.argPlayerNames);

            // Start the game after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startGame();
                }
            }, 1000);
        }

        // After a restore, a turn that was in progress, or still at turn 0, is rolled again: turn
        // 0 rolls all dice, any other turn only the unheld ones.
        if (savedInstanceState!=null && (mGameState.mCurrentPlayer.mTurns.isPlaying || mGameState.mCurrentPlayer.mTurns.mTurn==0)){
            throwDice(mGameState.mCurrentPlayer.mTurns.mTurn==0);
        }
        return mRootView;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Game state is written into the same Bundle before the superclass adds its own entries.
        mGameState.saveState(outState);

        Log.d("Yatzy","outstate="+outState.toString());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.

        if (mGameState.mPlayers.size()==1)
            inflater.inflate(R.menu.game_solo, menu);
        else
            inflater.inflate(R.menu.game_several, menu);

        super.onCreateOptionsMenu(menu,inflater);
    }

    private void swipeSetEnabled(Boolean enabled){
        swipeView.setEnabled(enabled);
        if (btn_roll!=null)
            btn_roll.setEnabled(enabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
            // Both the scoreboard item and the help item open the right drawer and unlock it.
            case R.id.scoreboard:{
                ((MainActivity)mActivity).rightDrawerOpen();
                ((MainActivity)mActivity).rightDrawerLock(false);
                return true;
            }
            case R.id.help:{
                ((MainActivity)mActivity).rightDrawerOpen();
                ((MainActivity)mActivity).rightDrawerLock(false);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public void restartGame()
    {
        // Reuses the current names and dice, rebuilding only the Player objects.
        initPlayersFromArgs();

        startGame();
    }

    /**
     * Start game.
     */
    public void startGame()
    {
        // The first player in the list always starts.
        mGameState.firstLocalPlayer();
        playTurn();
    }

    /**
     * Advance to next local player after current one.
     */
    public void nextPlayer()
    {
        // The game ends when the player reached in turn reports finished. For example, with 2
        // players, after player 2's last combination the index wraps to player 1; if player 1 is
        // finished, endGame runs.
        mGameState.nextLocalPlayer();

        if (mGameState.mCurrentPlayer.isFinished())
            endGame();
        else
            playTurn();
    }

    /**
     * Start playing for current player.
     */
    public void playTurn()
    {
        // Resets the turn, refreshes the points and toolbar, then rolls all five dice.
        mGameState.mCurrentPlayer.mTurns.restart();

        mGameState.mCurrentPlayer.mPoints.redisplay();

        displayTotalScore(mGameState.mCurrentPlayer.mPoints.getTotalScore());

        displayPlayerInToolbar(mGameState.mCurrentPlayer.mName);

        throwDice(true);
    }

    /**
     * End the game.
     */
    private void endGame()
    {
        // With several players, the winner has the highest total. Because the test is strict >,
        // ties go to the earliest player: totals 120, 150, 150 give the second player.
        if (mGameState.mPlayers.size()> 1) {

            // find one with the highest score
            Player p = null;
            for (Player player : mGameState.mPlayers) {
               if (p == null || player.mPoints.getTotalScore() > p.mPoints.getTotalScore())
                  p = player;
            }

            // p stays null only when the player list is empty.
            if (p==null)
                return;

            displayTotalScore(p.mPoints.getTotalScore());
            // The toolbar title becomes the winner_is text with the winner's name filled in.
            displayPlayerInToolbar(String.format(mActivity.getResources().getString(R.string.winner_is),p.mName));
            saveScore(p);
        }
        else
        {
            // find one with the highest score
            Player p = null;
            // In solo play this loop sees only one player and picks it.
            for (Player player : mGameState.mPlayers) {
                if (p == null || player.mPoints.getTotalScore() > p.mPoints.getTotalScore())
                    p = player;
            }

            if (p==null)
                return;

            displayTotalScore(p.mPoints.getTotalScore());
            displayPlayerInToolbar(p.mName);

                // If no first player name is stored, a dialog asks for one. Both buttons call
                // saveScore, so the score is saved exactly once either way, and the return stops
                // it being saved before the dialog is answered.
                if (!Preferences.firstPlayerSet(mActivity)) {
                    // ask to store first user
                    AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

                    LinearLayout linearLayout = (LinearLayout) mActivity.getLayoutInflater()
                            .inflate(R.layout.dlg_text_input, null);
                    alert.setView(linearLayout);
                    alert.setTitle(R.string.player_name_dlg_title);
                    final EditText et = linearLayout.findViewById(R.id.et);
                    et.setText("");

                    final Player winnerPlayer = p;
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String name = et.getText().toString();
                            // The typed name is stored as player 0 and copied into the Player
                            // objects and argPlayerNames, so the saved score and any restart use
                            // it.
                            Preferences.setPlayerName(mActivity, 0, name);
                            winnerPlayer.mName = name;
                            mGameState.mPlayers.get(0).mName = name;
                            if (mGameState.argPlayerNames!=null)
                                mGameState.argPlayerNames.set(0, name);

                            saveScore(winnerPlayer);
                        }
                    });
                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            saveScore(winnerPlayer);
                        }
                    });
                    alert.show();
                    return;
                }

            saveScore(p);
        }
    }

    /**
     * Starts the chain: local database, leaderboard, Firestore, then FirebaseScoreSaveFinish. That
     * last step hides the progress bar and clears the subtitle shown here.
     */
    private void saveScore(Player p){

        displayHelpInToolbar(R.string.score_saving);
        if (mToolbarInterfaceListener != null)
            mToolbarInterfaceListener.setProgressbarVisible(true);
        Db db = new Db(mActivity);
        // The local rank returned here is carried unchanged to the highscores screen.
        Integer localRank = db.saveLocalScore(p.mName, p.mPoints);

        // submit score to the leaderboard
        if (mGoogleApiClient.isConnected()) {
            try {
                Games.Leaderboards.submitScore(mGoogleApiClient,
                        getResources().getString(R.string.leaderboard1),
                        p.mPoints.getTotalScore());
            } catch (IllegalStateException ignored) {
            }
        }

        saveScoreToFirestore(p.mName, p.mPoints, localRank);
    }


    public void onRefresh() {

        // A swipe rolls only the unheld dice, like the roll button.
        if (mHelpHandler !=null)
            mHelpHandler.actionSwipe();
        throwDice(false);

    }

    /**
     * throws the dice
     * @param all force roll all dices.
     */
    public void throwDice(Boolean all)
    {
        // Nothing happens before the dice or a current player exist.
        if (mGameState.dice==null)
            return;

        if (mGameState.mCurrentPlayer==null)
            return;

        //clear help
        mGameState.mCurrentPlayer.mPoints.clearHelp();

        //set the fact the user has played
        mGameState.mCurrentPlayer.mTurns.setIsPlaying();

        // The animation option is read at each roll, so a change takes effect on the next throw.
        Boolean useAnim = mApp.mGameOptions.getChecked(GameOptions.ANIMATIONS);

        // Combinations stay disabled during the roll and are enabled again in onThrown.
        mGameState.mCurrentPlayer.mPoints.disableUnplayed();

        // With animation, the roll button is disabled, and a full roll also shows the refresh
        // spinner. onThrown re-enables the controls and hides the spinner.
        if (useAnim) {
            if (btn_roll!=null)
                btn_roll.setEnabled(false);
            if (all) {
                swipeView.setRefreshing(true);
            }


            if (all) {

                for (Dice aDice: mGameState.dice) {
                    // Holds are cleared at once so no die shows as held during the delay.
                    aDice.mFixed = false;
                }
            }

            //start dice animations
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Dice triggerDice = null;

                    // Every die drops its thrown listener, then only the last die given a new
                    // value gets one. So onThrown fires once per roll: with dice 2 and 5 unheld,
                    // die 5 reports.
                    for (Dice aDice : mGameState.dice) {
                        aDice.setOnThrownListener(null);
                    }

                    for (Dice aDice : mGameState.dice) {
                        if (all) {
                            aDice.mFixed = false;
                            aDice.setEnabled(true);
                            aDice.setNewValue();
                            triggerDice = aDice;
                        } else {
                            if (aDice.mFixed) {
                                // During a partial roll, held dice are disabled until onThrown
                                // enables all dice again.
                                aDice.setEnabled(false);
                            } else {
                                aDice.setNewValue();
                                triggerDice = aDice;
                            }
                        }
                    }

                    // If every die is held, no die gets a new value and none gets a listener, so
                    // this path ends without onThrown.
                    if (triggerDice != null)
                        triggerDice.setOnThrownListener(BaseGame.this);

                }

            }, all?DurationDiceAnim:0);
        }
        else{
            // Without animation, values are set at once and the listeners are cleared so no die
            // calls back.
            for (Dice aDice : mGameState.dice) {
                aDice.setOnThrownListener(null);

                if (all) {
                    aDice.mFixed = false;
                    aDice.setEnabled(true);
                    aDice.setNewValue();
                } else {
                    if (!aDice.mFixed)
                        aDice.setNewValue();
                }
            }

            // Without animation there is no thrown callback, so the end of the roll is signalled
            // directly. The die number is not read by onThrown.
            onThrown(0);
        }
    }

    /**
     * Called when the dice have been thrown; updates the turn state and the selectable combinations.
     */
    @Override
    public void onThrown(Integer diceNumber) {

        // Runs once per roll, from the trigger die or directly from throwDice.
        Log.d("REWARD","onThrown");

        if (mHelpHandler !=null)
            mHelpHandler.actionDiceRolled();

        //update player roll
        mGameState.mCurrentPlayer.mTurns.setPlayed();

        // With no rolls left, dice and swipe are disabled so the player must choose a combination.
        // Otherwise they are enabled for holding and rolling again.
        if (mGameState.mCurrentPlayer.mTurns.isFinished()) {
            swipeSetEnabled(false);
            for (Dice aDice : mGameState.dice) {
                aDice.setEnabled(false);
            }
        }
        else {
            swipeSetEnabled(true);
            for (Dice aDice : mGameState.dice) {
                aDice.setEnabled(true);
            }
            inExtra=false;
            if (extraMenuItem!=null)
                extraMenuItem.setVisible(false);
        }

        // The spinner is stopped in both cases, including after a partial roll that never showed
        // it.
        swipeView.setRefreshing(false);

        mGameState.mCurrentPlayer.mPoints.displayHelp();

        //set permutations of points
        mGameState.mCurrentPlayer.mPoints.displayPopup(mGameState.mCurrentPlayer.mTurns.mTurn);

        // Re-enables the combinations that throwDice disabled.
        mGameState.mCurrentPlayer.mPoints.enableUnplayed();
    }


    /**
     * Dice have been clicked.
     */
    @Override
    public void onDiceClick() {
        //select all fixed
        allFixed = true;
        // Stops at the first unheld die. With one die free, allFixed is false and swiping stays
        // enabled. With all five held, rolling is disabled.
        for (Dice aDice: mGameState.dice) {
            if (!aDice.mFixed) {
                allFixed=false;
                break;
            }
        }

        swipeSetEnabled(!allFixed);

        if (mHelpHandler !=null)
            mHelpHandler.actionDiceClicked();
    }

    /**
     * point field has been clicked
     * @param id the id of the point field
     */
    @Override
    public void onPointClick(int id) {
        // A NullPointerException from the help handler is ignored so scoring still goes on.
        if (mHelpHandler !=null) {
            try {
                mHelpHandler.actionCombinationSelected();
            }catch (NullPointerException ignored){}

        }

        if (mGameState.mCurrentPlayer==null)
            return;

        // Unplayed combinations stay disabled during the 500 ms before the next player, so no
        // second combination can be picked in that time.
        mGameState.mCurrentPlayer.mPoints.disableUnplayed();

        mGameState.mCurrentPlayer.mPoints.displayBonus();

        displayTotalScore(mGameState.mCurrentPlayer.mPoints.getTotalScore());

        // The scoreboard gets the current index and points before the index moves on.
        mScoreBoardInterface.setPoints(mGameState.iPlayer, mGameState.mCurrentPlayer.mPoints);

        // After 500 ms, the same player's combinations are re-enabled before nextPlayer switches
        // to the next player.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mGameState.mCurrentPlayer.mPoints.enableUnplayed();

                nextPlayer();
            }
        }, 500);
    }


    @Override
    public void onDestroy() {

        // Releases the help handler, the option listener and any Firestore listener, so none of
        // them calls back after destruction.
        if (mHelpHandler !=null)
                mHelpHandler.clean();

        if (mListenerHandle!=null){
            mApp.mGameOptions.removeOptionChangeListener(mListenerHandle);
            mListenerHandle = null;
        }

        if (listener!=null) {

            listener.remove();
        }

        super.onDestroy();
    }

    public void displayTotalScore(int points)
    {
        // The total is shown as text, for example 150 as "150".
        if (mToolbarInterfaceListener != null)
            mToolbarInterfaceListener.setTotalScore(""+points);
    }

    public void displayPlayerInToolbar(String playerName)
    {
        if (mToolbarInterfaceListener == null)
            return;

        mToolbarInterfaceListener.setTitle(playerName);
    }

    public void displayHelpInToolbar(int text)
    {
        if (mToolbarInterfaceListener == null)
            return;

        // A positive value is treated as a string resource id. 0, as passed by
        // FirebaseScoreSaveFinish, clears the subtitle.
        if (text > 0)
            mToolbarInterfaceListener.setSubtitle(text);
        else
            mToolbarInterfaceListener.setSubtitle(null);
    }

    /**
     * alert when the user should take action (roll the dices or select option) because he has rolled the dices
     */
    @Override
    public void onDiceRolledAlert() {
        // The hint asks the player to pick a combination when no rolls remain, and otherwise to
        // keep dice or swipe.
        MyToast.makeText(mActivity,
                mGameState.mCurrentPlayer.mTurns.isFinished()?R.string.select_combination:R.string.keep_dice_or_swipe_to_refresh_dice,
                Toast.LENGTH_LONG)
                .show();
    }

    /**
     * alert when the user should swipe the window because he has selected dices.
     */
    @Override
    public void onDiceClickedAlert() {
        // Suggests swiping only if rolls remain and at least one die is free. Otherwise it asks
        // for a combination.
        MyToast.makeText(mActivity,
                (!mGameState.mCurrentPlayer.mTurns.isFinished() && !allFixed)?R.string.swipe_to_refresh_dice:R.string.select_combination,
                Toast.LENGTH_LONG)
                .show();
    }


    /**
     * No action on change. Options such as ANIMATIONS are read when they are used.
     */
    @Override
    public void OnGameOptionChange(int id, Boolean newValue) {
    }


    private void saveScoreToFirestore(final String playerName, final Points points, final Integer localRank){

        // Scores below the remote minimum skip Firestore and show only the local rank. For
        // example, a minimum of 200 and a score of 180 finish with no world rank.
        long minScoreForWorldWideLeaderboard  = RemoteConfig.GetMinWorldWideScore();
        Log.d("Yatzy", "min score is "+minScoreForWorldWideLeaderboard);
        if (points.getTotalScore()<minScoreForWorldWideLeaderboard) {
            FirebaseScoreSaveFinish(localRank, null);
            return;
        }

        // Offline, or with no signed-in user below, the flow also finishes without a world rank.
        if (!isConnected()){
            FirebaseScoreSaveFinish(localRank, null);
            return;
        }

        // The user id and the country code come from MainActivity and go into the score document.
        FirebaseUser user = ((MainActivity)mActivity).mAuth.getCurrentUser();
        String country = ((MainActivity)mActivity).myCountryCode;

        // With no signed-in user the score is not sent either: only the local rank is shown.
        if (user==null) {
            FirebaseScoreSaveFinish(localRank, null);
            return;
        }

        // Build the score document
        Map<String, Object> score = new HashMap<>();
        // The document holds the uid, name, total points, details from Points and the country.
        score.put("uid", user.getUid());
        score.put("name", playerName);
        score.put("points", points.getTotalScore());
        score.put("details", points.getDetailsToSave());
        score.put("country", country);

        // Add a new document with a generated ID
        FirebaseFirestore.getInstance().collection("score").add(score)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        Log.d("Yatzy", "Score added successfully, id: " + documentReference);
                        // On success the flow waits on the new document for a rank before it
                        // finishes.
                        WaitRankComputed(documentReference, localRank);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w("Yatzy", "Failed to write score to firestore");
                        // A failed write still ends the flow, showing only the local rank.
                        FirebaseScoreSaveFinish(localRank, null);
                    }
                });
    }

    /**
     * Listens on the new score document until it carries a "rank" field. Snapshots without it are
     * ignored and the listener keeps running. It is removed once the rank has come, by the next
     * call here or by onDestroy.
     */
    private void WaitRankComputed(DocumentReference documentReference, final Integer localRank){

        // Any earlier listener is removed so at most one rank wait is active.
        if (listener!=null)
            listener.remove();

        listener = documentReference.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {
                // A listen error shows the highscores without a world rank.
                if (e != null) {
                    Log.w("Yatzy", "Listen failed");
                    FirebaseScoreSaveFinish(localRank, null);
                }

                if (snapshot != null && snapshot.exists()) {
                    Map<String, Object> data = snapshot.getData();
                    // A snapshot without rank leaves the listener running. The first snapshot that
                    // has it removes the listener and finishes.
                    if (data != null && data.containsKey("rank")) {
                        Log.d("Yatzy", "Got rank: " + data.get("rank"));
                        listener.remove();
                        // Firestore returns integer fields as Long, hence the cast before
                        // intValue.
                        FirebaseScoreSaveFinish(localRank, ((Long)data.get("rank")).intValue());
                        return;
                    }
                }
                Log.d("Yatzy", "Rank not found, continue waiting");
            }
        });

    }

    private void FirebaseScoreSaveFinish(Integer localRank, @Nullable Integer firestoreRank){

        // Undoes the progress bar and subtitle that saveScore set.
        if (mToolbarInterfaceListener != null)
            mToolbarInterfaceListener.setProgressbarVisible(false);
        displayHelpInToolbar(0);

        // A world rank of 0 is treated as no rank.
        if (firestoreRank!=null && firestoreRank==0)
            firestoreRank=null;

        int displayFlags = 0;

        // flag 1: display the worldwide rank
        if (firestoreRank != null)
            displayFlags |= 1;
        ((MainActivity)mActivity).showHighscores(displayFlags, localRank, firestoreRank, null, null, 1002);
    }


    private Boolean isConnected() {
        // True only when there is an active network that is connected or connecting. A missing
        // ConnectivityManager gives false.
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnectedOrConnecting();
        }
        return false;
    }


    /**
     * Delay in milliseconds before a full roll's dice animation starts.
     */
    private static final int DurationDiceAnim = 500;

}

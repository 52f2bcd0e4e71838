/*
 * Runs a game of five dice for one or more local players inside a fragment, from the first throw
 * to saving the winner's score. GameState holds the shared dice, the players and the index of the
 * player whose turn it is, and writes them to and reads them from the instance Bundle so a
 * recreated view resumes the same turn. Control goes startGame, then playTurn, then throwDice,
 * then onThrown; onPointClick takes a chosen score and calls nextPlayer, which either starts the
 * next turn or calls endGame. endGame picks the winner and saves the score in the local database,
 * on the Games leaderboard when connected, and in Firestore, then shows the highscores once a
 * world rank arrives or is skipped. The host must be a MainActivity that implements
 * ToolbarInterface and BaseGame.ScoreBoardInterface, and its application must be a YatzyApp.
 */
package fr.lorvazo.yams

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.games.Games
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import fr.lorvazo.yams.helpers.Db
import fr.lorvazo.yams.helpers.Preferences
import fr.lorvazo.yams.helpers.RemoteConfig
import fr.lorvazo.yams.settings.ToolbarInterface

class LocalGame : Fragment(), Points.OnPointClickListener, Dice.OnDiceClickListener, Dice.OnThrownListener,
        SwipeRefreshLayout.OnRefreshListener {
    private var loadFails: Int = 0
    /**
     * Copied from MainActivity in onCreateView; saveScore dereferences it with !!, so it must be
     * set before a game can end.
     */
    internal var mGoogleApiClient: GoogleApiClient? = null
    private var extraMenuItem: MenuItem? = null
    /**
     * onThrown clears this and hides extraMenuItem after each throw that leaves the turn open.
     */
    private var inExtra: Boolean = false
    internal lateinit var mRootView: View
    private var playerNames: ArrayList<String>? = null

    /**
     * Built in onCreateView; onSaveInstanceState, the options menu and every game method read it,
     * so none of them may run before the view exists.
     */
    private lateinit var mGameState: GameState

    /**
     * Receives each player's points by player index after a score is chosen, and the player names
     * when a new game starts.
     */
    private var mScoreBoardInterface: BaseGame.ScoreBoardInterface? = null
    private var mToolbarInterfaceListener: ToolbarInterface? = null
    /**
     * Firestore snapshot registration used while waiting for a world rank; WaitRankComputed
     * replaces it and onDestroy removes it.
     */
    private var listener: ListenerRegistration? = null
    private lateinit var mApp: YatzyApp
    private var rewarded: Boolean = false


    /**
     * Either rebuilds the game from a saved Bundle or creates fresh players from the fragment's
     * "player_names" argument; every Player gets the same dice array, so all players throw the
     * same five dice.
     */
    private inner class GameState(diceListener: Dice.OnDiceClickListener,
                                  activity: Activity,
                                  rootView: View,
                                  savedInstanceState: Bundle?) {
        /**
         * Kept in the same order as argPlayerNames, so an index into one also points into the
         * other and into the scoreboard.
         */
        internal lateinit var mPlayers: ArrayList<Player>
        var dice: Array<Dice>

        var mCurrentPlayer: Player? = null
        /**
         * Index of the current player in mPlayers; firstLocalPlayer and nextLocalPlayer keep it
         * between 0 and size - 1.
         */
        internal var iPlayer: Int = 0
        lateinit var argPlayerNames: ArrayList<String>

        init {
            // Dice are built with positions 1 to 5, and restoreState later reads each die back
            // with the same 1-based position.
            dice = arrayOf(
                Dice(activity, rootView.findViewById(R.id.dice1), rootView.findViewById(R.id.fix1), 1),
                Dice(activity, rootView.findViewById(R.id.dice2), rootView.findViewById(R.id.fix2), 2),
                Dice(activity, rootView.findViewById(R.id.dice3), rootView.findViewById(R.id.fix3), 3),
                Dice(activity, rootView.findViewById(R.id.dice4), rootView.findViewById(R.id.fix4), 4),
                Dice(activity, rootView.findViewById(R.id.dice5), rootView.findViewById(R.id.fix5), 5))

            // Every die reports clicks to the fragment, which turns rolling off once all five are
            // fixed.
            for (die in dice) {
                die.setOnDiceClickListener(diceListener)
            }

            if (savedInstanceState != null) {
                restoreState(savedInstanceState)
            } else {
                initPlayersFromArgs()
            }
        }

        private fun restoreState(savedState: Bundle) {
            argPlayerNames = savedState.getSerializable("argPlayerNames") as ArrayList<String>
            iPlayer = savedState.getInt("iPlayer")

            for (i in dice.indices) {
                dice[i].restoreState(savedState, i + 1)
                dice[i].restore()
            }

            // Players are rebuilt with the same "Local" key and 1-based index that saveState
            // wrote.
            val nPlayers = savedState.getInt("nPlayers")
            mPlayers = ArrayList()
            for (i in 0 until nPlayers) {
                mPlayers.add(Player(activity, this@LocalGame, mRootView, dice, savedState, "Local", i + 1, true))
            }
            // With no players or a negative index, mCurrentPlayer stays null, and throwDice,
            // onThrown, onPointClick and playTurn then return early.
            if ((nPlayers <= 0) || (iPlayer < 0)) {
                return
            }

            mCurrentPlayer = mPlayers[iPlayer]
            if (mCurrentPlayer == null) {
                return
            }

            val player = mCurrentPlayer!!
            // Reapplies the saved turn number, redraws the score sheet, and disables rolling and
            // the dice if the restored player has no throws left.
            player.mTurns.setFixedTurn(player.mTurns.mTurn)
            player.mPoints.redisplay()
            swipeSetEnabled(!player.mTurns.isFinished)
            for (aDice in dice) {
                aDice.setEnabled(!player.mTurns.isFinished)
            }
        }

        /**
         * Replaces every Player with a fresh one, so earlier scores are dropped; restartGame
         * relies on this, and arguments!! requires the fragment to come from newInstance.
         */
        internal fun initPlayersFromArgs() {
            mPlayers = ArrayList()
            argPlayerNames = arguments!!.getSerializable("player_names") as ArrayList<String>
            for (name in argPlayerNames) {
                mPlayers.add(Player(activity, this@LocalGame, mRootView, dice, name, true))
            }
        }


        internal fun firstLocalPlayer() {
            iPlayer = 0
            mCurrentPlayer = mPlayers[iPlayer]
        }

        internal fun nextLocalPlayer() {
            // Wraps around: with 3 players, index 2 becomes (2 + 1) % 3 = 0.
            iPlayer = (iPlayer + 1) % mPlayers.size
            mCurrentPlayer = mPlayers[iPlayer]
        }

        /**
         * Keys and order here must match restoreState: names, index, each die in array order, then
         * the player count and each player under "Local" with a 1-based index.
         */
        internal fun saveState(outstate: Bundle) {
            outstate.putSerializable("argPlayerNames", argPlayerNames)
            outstate.putInt("iPlayer", iPlayer)
            for (aDice in dice) {
                aDice.saveState(outstate)
            }

            outstate.putInt("nPlayers", mPlayers.size)
            for (i in mPlayers.indices) {
                mPlayers[i].saveState(outstate, "Local", i + 1)
            }
        }
    }

    /**
     * The casts throw at attach time, so a wrong host fails at once instead of at the first
     * toolbar or scoreboard call.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        mApp = try {
            activity?.application as YatzyApp
        } catch (e: ClassCastException) {
            throw ClassCastException(activity?.application.toString() + "must implement YatzyApp")
        }

        mToolbarInterfaceListener = try {
            activity as ToolbarInterface
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement ToolbarInterface")
        }

        mScoreBoardInterface = try {
            activity as BaseGame.ScoreBoardInterface
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement ScoreBoardInterface")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { playerNames = it.getStringArrayList("player_names") }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_main, container, false)
        mRootView = view

        val swipeView = view.findViewById<SwipeRefreshLayout>(R.id.swipe)
        // Moves the pull-to-refresh spinner between the two dimension offsets so it shows over the
        // dice area.
        swipeView.setProgressViewOffset(true, resources.getDimensionPixelSize(R.dimen.swipe_start),
                resources.getDimensionPixelSize(R.dimen.swipe_end))

        // The roll button rerolls only the dice that are not fixed.
        mRootView.findViewById<ImageView>(R.id.btn_roll).setOnClickListener {
            throwDice(false)
            Log.d("Yatzy", "Throw dice")
        }

        mGoogleApiClient = (activity as MainActivity).mGoogleApiClient
        // mRootView must be assigned first, because every Player constructor receives it.
        mGameState = GameState(this, activity as MainActivity, mRootView, savedInstanceState)

        mGameState.mCurrentPlayer?.let {
            displayPlayerInToolbar(it.mName)
        }

        mRootView.findViewById<SwipeRefreshLayout>(R.id.swipe).setOnRefreshListener(this)

        // A fresh game sends the names to the scoreboard and starts after 1000 ms. A restored game
        // re-throws if a throw was in progress or the turn had not begun: all five dice when the
        // turn is 0, only the unfixed ones otherwise.
        if (savedInstanceState == null) {
            mScoreBoardInterface?.setPlayerNames(mGameState.argPlayerNames)
            Handler().postDelayed({ startGame() }, 1000)
        } else {
            mGameState.mCurrentPlayer?.let {
                if (it.mTurns.isPlaying || it.mTurns.mTurn == 0) {
                    throwDice(it.mTurns.mTurn == 0)
                }
            }
        }

        setHasOptionsMenu(true)

        return mRootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Game state is written before the superclass saves its own state.
        mGameState.saveState(outState)
        super.onSaveInstanceState(outState)
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // One player gets the solo menu, any other count gets the multi-player menu.
        if (mGameState.mPlayers.size == 1) {
            inflater.inflate(R.menu.game_solo, menu)
        } else {
            inflater.inflate(R.menu.game_several, menu)
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The scoreboard and help items both open the right drawer and unlock it.
            R.id.scoreboard -> {
                val main = activity as MainActivity
                main.rightDrawerOpen()
                main.rightDrawerLock(false)
                return true
            }
            R.id.help -> {
                val main = activity as MainActivity
                main.rightDrawerOpen()
                main.rightDrawerLock(false)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // Stops a pending world-rank wait so its callback cannot reach a destroyed fragment.
        listener?.remove()
        super.onDestroy()
    }

    override fun onDetach() {
        mToolbarInterfaceListener = null
        super.onDetach()
    }

    override fun onPointClick(position: Int) {
        // Once a score is chosen, the remaining boxes are disabled, the bonus and total are
        // updated, and the scoreboard gets the points under the current player's index. After 500
        // ms the boxes are enabled again and the next player starts.
        val player = mGameState.mCurrentPlayer ?: return
        player.mPoints.disableUnplayed()
        player.mPoints.displayBonus()
        displayTotalScore(player.mPoints.totalScore)

        mScoreBoardInterface?.setPoints(mGameState.iPlayer, player.mPoints)

        Handler().postDelayed({
            // Set all points playable again
            player.mPoints.enableUnplayed()
            nextPlayer()
        }, 500)

    }

    override fun onDiceClick() {
        // For example, with three dice fixed, notFixed is 2 and rolling stays on; with all five
        // fixed it is 0 and both the swipe and the roll button are turned off.
        val notFixed = mGameState.dice.filter { !it.mFixed }.count()

        swipeSetEnabled(notFixed != 0)
    }

    // called when all dices are finished throwing
    override fun onThrown(position: Int) {
        // Counts the throw. If the turn has no throws left, the dice and rolling are locked so
        // only a score can be chosen; otherwise they are unlocked for another reroll.
        val player = mGameState.mCurrentPlayer ?: return
        player.mTurns.setPlayed()
        if (player.mTurns.isFinished) {
            swipeSetEnabled(false)

            for (dice in mGameState.dice) {
                dice.setEnabled(false)
            }
        } else {
            swipeSetEnabled(true)

            for (dice in mGameState.dice) {
                dice.setEnabled(true)
            }

            inExtra = false
            extraMenuItem?.isVisible = false
        }

        // Stops the spinner, whether a pull or a full throw started it, then shows hints and the
        // popup for the current turn and lets the player pick a box.
        mRootView.findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
        player.mPoints.displayHelp()
        player.mPoints.displayPopup(player.mTurns.mTurn)
        player.mPoints.enableUnplayed()
    }

    /**
     * A pull on the swipe layout rerolls the unfixed dice, the same as the roll button.
     */
    override fun onRefresh() {
        throwDice(false)
    }

    fun restartGame() {
        // Resets every player from the fragment arguments, then starts again with the first
        // player.
        mGameState.initPlayersFromArgs()
        startGame()
    }

    fun startGame() {
        mGameState.firstLocalPlayer()
        playTurn()
    }

    fun playTurn() {
        // Resets the turn counter, refreshes the score sheet and toolbar for this player, then
        // throws all five dice.
        val player = mGameState.mCurrentPlayer ?: return
        player.mTurns.restart()
        player.mPoints.redisplay()
        displayTotalScore(player.mPoints.totalScore)
        displayPlayerInToolbar(player.mName)
        throwDice(true)
    }

    fun nextPlayer() {
        mGameState.nextLocalPlayer()

        val player: Player? = mGameState.mCurrentPlayer

        // The check comes after advancing. For example, with two players, once index 1 scores its
        // last box the index wraps to 0; player 0 finished earlier, so the game ends.
        if (player!!.isFinished) {
            endGame()
        } else {
            playTurn()
        }
    }

    private fun endGame() {
        // The winner is the first player with the strictly highest total, so ties go to the
        // earlier player: totals 200, 250, 250 pick index 1.
        var winner: Player? = null
        for (player in mGameState.mPlayers) {
            if (winner == null || player.mPoints.totalScore > winner.mPoints.totalScore) {
                winner = player
            }
        }

        if (winner == null) {
            return
        }


        displayTotalScore(winner.mPoints.totalScore)
        // With several players the toolbar shows the winner text. A solo game asks for a name once
        // if none is stored; both dialog buttons save the score.
        if (mGameState.mPlayers.size > 1) {
            val strWinner: String = String.format(activity?.resources?.getString(R.string.winner_is)!!,
                    winner.mName)
            displayPlayerInToolbar(strWinner)
            saveScore(winner)
        } else {
            displayPlayerInToolbar(winner.mName)
            if (!Preferences.firstPlayerSet(activity)) {
                val dialog = AlertDialog.Builder(activity)
                val layout = activity?.layoutInflater?.inflate(R.layout.dlg_text_input, null) as LinearLayout
                dialog.setView(layout)
                dialog.setTitle(R.string.player_name_dlg_title)

                val editText = layout.findViewById<EditText>(R.id.et)
                editText.setText("")

                val winnerPlayer: Player = winner
                dialog.setPositiveButton(R.string.ok) { dlg, which ->
                    val name = editText.text.toString()
                    Preferences.setPlayerName(activity, 0, name)
                    winnerPlayer.mName = name
                    mGameState.mPlayers[0].mName = name
                    // Changes the saved argument list too, so a restartGame keeps the new name.
                    mGameState.argPlayerNames[0] = name
                    saveScore(winnerPlayer)
                }
                dialog.setNegativeButton(R.string.cancel) { dlg, which -> saveScore(winnerPlayer) }
                dialog.show()
            } else {
                saveScore(winner)
            }
        }
    }

    private fun saveScore(winner: Player) {
        // The subtitle and progress bar stay visible until FirebaseScoreSaveFinish clears them.
        displayHelpInToolbar(R.string.score_saving)
        mToolbarInterfaceListener?.setProgressbarVisible(true)

        val db = Db(activity)
        // The local rank returned here is passed on to the highscores screen.
        val localRank = db.saveLocalScore(winner.mName, winner.mPoints)

        // Leaderboard submission runs only when the Games client is connected; an
        // IllegalStateException is logged and the save goes on.
        if (mGoogleApiClient!!.isConnected) {
            try {
                Games.Leaderboards.submitScore(mGoogleApiClient,
                        resources.getString(R.string.leaderboard1),
                        winner.mPoints.totalScore)
            } catch (e: IllegalStateException) {
                Log.d("Yatzy", "Error saving score in leaderboard")
            }
        }
        saveScoreToFirestore(winner.mName, winner.mPoints, localRank)
    }

    fun displayHelpInToolbar(resId: Int) {
        if (mToolbarInterfaceListener != null) {
            // Any resId of 0 or less clears the subtitle.
            if (resId > 0) {
                mToolbarInterfaceListener!!.setSubtitle(resId)
            } else {
                mToolbarInterfaceListener!!.setSubtitle(null)
            }
        }
    }

    fun displayTotalScore(score: Int) {
        mToolbarInterfaceListener?.setTotalScore("" + score)
    }

    fun displayPlayerInToolbar(name: String) {
        mToolbarInterfaceListener?.setTitle(name)
    }

    /**
     * With all set to true, every die is unfixed and thrown; otherwise only the dice that are not
     * fixed are thrown.
     */
    fun throwDice(all: Boolean) {
        val player = mGameState.mCurrentPlayer ?: return
        player.mPoints.clearHelp()

        player.mTurns.setIsPlaying()
        val needThrowAnim = mApp.mGameOptions.getChecked(GameOptions.ANIMATIONS)

        player.mPoints.disableUnplayed()

        if (needThrowAnim) {
            // The roll button stays disabled until onThrown decides whether another throw is
            // allowed.
            mRootView.findViewById<ImageView>(R.id.btn_roll).isEnabled = false
            if (all) {
                mRootView.findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = true
            }

            if (all) {
                for (i in mGameState.dice.indices) {
                    mGameState.dice[i].mFixed = false
                }
            }

            // Runs after 500 ms for a full throw and at once for a reroll, so the spinner can show
            // first.
            Handler().postDelayed({
                // Prevent onThrown from being called for each dice
                for (dice in mGameState.dice) {
                    dice.setOnThrownListener(null)
                }
                var diceThrown: Dice? = null
                for (dice in mGameState.dice) {
                    if (all) {
                        dice.mFixed = false
                        dice.setEnabled(true)
                        dice.setNewValue()
                        diceThrown = dice
                    } else {
                        if (dice.mFixed) {
                            // Fixed dice are disabled during a reroll so they cannot be toggled
                            // while the others roll.
                            dice.setEnabled(false)
                        } else {
                            dice.setNewValue()
                            diceThrown = dice // Latest die thrown (and no longer fixed)
                        }
                    }
                }

                // Let the last die thrown apply the "onThrown" listener
                diceThrown?.setOnThrownListener(this@LocalGame)
            }, if (all) 500L else 0L)
        } else {
            // Without animations, each value is set at once and onThrown is called directly, so no
            // die needs a listener.
            for (dice in mGameState.dice) {
                dice.setOnThrownListener(null)
                if (all) {
                    dice.mFixed = false
                    dice.setEnabled(true)
                    dice.setNewValue()
                } else if (!dice.mFixed) {
                    dice.setNewValue()
                }
            }

            // Directly call "onThrown" when we skip the animation
            onThrown(0)
        }
    }

    private fun swipeSetEnabled(enabled: Boolean) {
        // The swipe gesture and the roll button are always enabled or disabled together.
        mRootView.findViewById<SwipeRefreshLayout>(R.id.swipe).isEnabled = enabled

        mRootView.findViewById<ImageView>(R.id.btn_roll).isEnabled = enabled

    }


    private fun saveScoreToFirestore(name: String, score: Points, localRank: Int?) {
        val minScore = RemoteConfig.GetMinWorldWideScore()
        Log.d("Yatzy", "min score is $minScore")
        // A score below the remote minimum, no network or no signed-in user each go straight to
        // the highscores with no world rank.
        if (score.totalScore < minScore) {
            FirebaseScoreSaveFinish(localRank, null)
            return
        }

        if (!isConnected()) {
            FirebaseScoreSaveFinish(localRank, null)
            return
        }

        val auth = (activity as MainActivity).mAuth
        val currentUser = auth.currentUser
        val country = (activity as MainActivity).myCountryCode
        if (currentUser == null) {
            FirebaseScoreSaveFinish(localRank, null)
            return
        }
        val uid = currentUser.uid

        // The stored document holds the user id, the name, the total, the per-box details and the
        // country code from MainActivity.
        val obj = hashMapOf<String, Any>(
                "uid" to uid,
                "name" to name,
                "points" to score.totalScore,
                "details" to score.getDetailsToSave(),
                "country" to country
        )

        val db = FirebaseFirestore.getInstance()
        db.collection("score")
                .add(obj)
                .addOnSuccessListener(OnSuccessListener { documentReference ->
                    Log.d("Yatzy", "Score added successfully, id: $documentReference")
                    // On success the flow waits for a rank field on the new document; on failure
                    // it finishes with no world rank.
                    WaitRankComputed(documentReference, localRank)
                })
                .addOnFailureListener(OnFailureListener { e ->
                    Log.w("Yatzy", "Failed to write score to firestore")
                    FirebaseScoreSaveFinish(localRank, null)
                })

    }

    private fun WaitRankComputed(documentReference: DocumentReference, localRank: Int?) {
        listener?.remove()

        // The snapshot listener fires on every change to the stored score. It keeps waiting until
        // a "rank" field shows up, then finishes once and is removed. Any earlier listener is
        // removed first, and onDestroy removes the last one.
        listener = documentReference.addSnapshotListener(EventListener { snapshot, e ->
            if (e != null) {
                Log.w("Yatzy", "Listen failed")
                FirebaseScoreSaveFinish(localRank, null)
            }
            // A listen error also calls FirebaseScoreSaveFinish, then falls through to the same
            // snapshot check.
            if (snapshot != null && snapshot.exists()) {
                val data = snapshot.data

                if (data != null && data.containsKey("rank")) {
                    Log.d("Yatzy", "Got rank: ${data["rank"]!!}")
                    listener?.remove()
                    // Firestore returns whole numbers as Long, hence the cast before converting to
                    // Int.
                    FirebaseScoreSaveFinish(localRank, (data["rank"] as Long).toInt())
                    return@EventListener
                }
            }

            Log.d("Yatzy", "Rank not found, continue waiting")
        })
    }

    private fun FirebaseScoreSaveFinish(localRank: Int?, worldRank: Int?) {
        mToolbarInterfaceListener?.setProgressbarVisible(false)
        displayHelpInToolbar(0)
        var finalWorldRank: Int? = worldRank
        // A world rank of 0 counts as none: worldRank 0 becomes null, and the first highscores
        // argument becomes 0 instead of 1.
        if (worldRank != null && worldRank == 0) {
            finalWorldRank = null
        }
        val haveWorldRank = finalWorldRank != null
        (activity as MainActivity).showHighscores(if (haveWorldRank) 1 else 0, localRank, finalWorldRank, null,
                null, 1002)
    }

    private fun isConnected(): Boolean {
        val cm = mApp.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        // A network that is still connecting counts as connected.
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * a LocalGame fragment with specific arguments
         *
         * @param playerNames Names of local players
         * @return A new instance of fragment LocalGame.
         */
        @JvmStatic
        fun newInstance(playerNames: ArrayList<String>): LocalGame {
            val fragment = LocalGame()
            val args = Bundle()
            // GameState reads this list back with getSerializable and onCreate with
            // getStringArrayList, both under "player_names".
            args.putSerializable("player_names", playerNames)
            fragment.arguments = args
            return fragment
        }
    }

}

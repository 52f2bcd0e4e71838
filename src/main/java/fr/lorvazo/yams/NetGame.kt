/*
 * Shows one player's side of an online dice game kept in a Firestore document. The fragment
 * listens to that document and rebuilds the dice, score sheet, roll button and toolbar from each
 * snapshot. It sends the local player's actions, which dice to reroll and which score line to
 * take, as merged writes to that player's document under "gamers". The listener is added in
 * onStart and removed in onStop. Each user action calls disableAll before writing, and input comes
 * back with the next snapshot or, if the write fails, through enableAll. The turn number and
 * whether the local player may act come from the latest snapshot and are shared by all handlers.
 */
package fr.lorvazo.yams

import android.app.Activity
import android.content.Context
import android.graphics.ColorMatrixColorFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import fr.lorvazo.yams.settings.ToolbarInterface

/**
 * The fragment is its own listener for dice clicks, finished throws, score line clicks,
 * pull-to-refresh and delayed redisplay, so every input comes back into this class.
 */
class NetGame : Fragment(), Dice.OnDiceClickListener, Points.OnPointClickListener, Dice.OnThrownListener, SwipeRefreshLayout.OnRefreshListener, Points.OnRedisplayListener {

    /**
     * Id of the document under "game". It is read from the arguments in onCreate and replaced by
     * the saved value in onCreateView; while it is null no listener is added and nothing is
     * written.
     */
    private var gameCode : String? = null
    /**
     * Compared with the snapshot's "player" field to decide whether this device may act, and used
     * as the document id under "gamers" for writes.
     */
    private var playerName : String? = null

    private lateinit var mGameState: GameState
    /**
     * Roll number within the current turn, worked out from the snapshot and used to choose how
     * dice and controls are updated.
     */
    internal var mTurn: Int = 0
    /**
     * True only while the snapshot's current player equals playerName.
     */
    internal var mActive: Boolean = false

    private var mApp: YatzyApp? = null

    internal lateinit var mRootView: View

    private var mToolbarInterfaceListener: ToolbarInterface? = null
    private var mScoreBoardInterface: BaseGame.ScoreBoardInterface? = null // We do not need this one
    var mNetGameInterfaceListener : NetGameInterface? = null

    /**
     * Handle from addSnapshotListener, kept so onStop can remove the listener.
     */
    private var listenGameRegistration: ListenerRegistration? = null

    /**
     * Each cast failure is rethrown as a ClassCastException that names the interface the host
     * activity lacks.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d("Yatzy", "NetGame: onAttach")

        try {
            mApp = activity?.application as YatzyApp
        } catch (e: ClassCastException) {
            throw ClassCastException(activity?.application.toString() + "must implement YatzyApp")
        }

        try {
            mToolbarInterfaceListener = activity as ToolbarInterface
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement ToolbarInterface")
        }

        try {
            mScoreBoardInterface = activity as BaseGame.ScoreBoardInterface
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement ScoreBoardInterface")
        }

        try {
            mNetGameInterfaceListener = activity as NetGameInterface
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement NetGameInterface")
        }
    }

    /**
     * Reads the values stored by newInstance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        Log.d("Yatzy", "NetGame: onCreate")

        val args = arguments

        if (args != null) {
            playerName = args.getString("player_name")
            gameCode = args.getString("game_code")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        Log.d("Yatzy", "NetGame: onCreateView")
        mRootView = inflater.inflate(R.layout.fragment_main, container, false)

        val swipeLayout = mRootView.findViewById<SwipeRefreshLayout>(R.id.swipe)
        swipeLayout.setProgressViewOffset(true, resources.getDimensionPixelSize(R.dimen.swipe_start), resources.getDimensionPixelSize(R.dimen.swipe_end))
        mRootView.findViewById<ImageView>(R.id.btn_roll).setOnClickListener {
            Log.d("Yatzy", "Throw dice")
            onRefresh()
        }

        // GameState must be built after inflation because it looks up the dice views in mRootView.
        // It also reads the arguments with !!, so the fragment must have been created with
        // arguments.
        mGameState = GameState(this, activity as MainActivity, mRootView, savedInstanceState)

        // A code saved in the instance state takes precedence over the one from the arguments.
        if (savedInstanceState != null) {
            this.gameCode = savedInstanceState.getString("gameCode")
        }

        mRootView.findViewById<SwipeRefreshLayout>(R.id.swipe).setOnRefreshListener(this)

        setHasOptionsMenu(true)
        return mRootView
    }

    /**
     * Registers on every start; Firestore sends the current document right away, so the screen is
     * rebuilt when the fragment comes back.
     */
    override fun onStart() {
        Log.d("Yatzy", "NetGame: onStart")

        firestoreWatchGame()

        super.onStart()
    }

    override fun onStop() {
        // Pairs with the registration in onStart; without it each restart would add one more
        // listener.
        if (listenGameRegistration != null) listenGameRegistration!!.remove()

        Log.d("Yatzy", "NetGame: onStop")

        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {

        outState.putString("gameCode", gameCode)
        Log.d("Yatzy", "NetGame: onSaveIsntanceState")

        super.onSaveInstanceState(outState)
    }


    fun firestoreWatchGame() {

        gameCode?.also { code ->

            val db = FirebaseFirestore.getInstance()

            listenGameRegistration = db.collection("game")
                    .document(code)
                    .addSnapshotListener(EventListener<DocumentSnapshot> { snapshot, e ->
                        if (e != null) {
                            Log.w("Yatzy", "Listen failed.", e)
                            return@EventListener
                        }
                        Log.d("Yatzy", "Data: " + snapshot?.data)

                        if (snapshot != null) {
                            val data = snapshot.data
                            if (data != null) {
                                // A game in progress carries shots, player and die; a document
                                // without them is checked for the end markers below instead.
                                if (data["shots"] != null && data["player"] != null && data["die"] != null) {
                                    // Remaining shots map to the roll number, e.g. shots 3 gives
                                    // turn 0, shots 2 gives turn 1 and shots 0 gives turn 3.
                                    mTurn = 3 - (data["shots"] as Long).toInt()   // Attention Firebase ajoute automatiquement une donnée de type Long DONC ne jamais résoudre un long avec un Int sans passer par Long.toInt()
                                    val curPlayer = data["player"] as String
                                    val diceValues = data["die"] as ArrayList<Long>
                                    // Score values are read by the same index as the score lines
                                    // in mPoints.
                                    val scores = data["scores"] as ArrayList<Long>
                                    mActive = curPlayer == playerName
                                    Log.d("Yatzy", "active: $mActive")
                                    val previousScore = data["previousScores"] as ArrayList<Long>?

                                    Log.d("Yatzy", "Create Player struct")
                                    // A new Player is built on every snapshot and bound to the
                                    // shared dice array, so the sheet always matches the document.
                                    mGameState.player = Player(activity, this, mRootView, mGameState.dice, curPlayer, false) // Creation du player struct

                                    if (mGameState.player != null) { //Quand pas player struct -> pas de score to display ....
                                        Log.d("Yatzy", "Turn $mTurn")
                                        // Turn 1 is handled apart because this is the case in
                                        // which previousScores is read and lines may be shown
                                        // moving from an old value to a new one.
                                        if (mTurn == 1) {
                                            // First turn replay
                                            for ((i, p) in mGameState.player!!.mPoints.mPoints.withIndex()) {
                                                if (previousScore != null) {
                                                    Log.d("Yatzy", "Set old score " + i)
                                                    p.setFixedScoreOldThenNew(previousScore[i].toInt(), scores[i].toInt())
                                                }
                                                if (previousScore == null) {
                                                    Log.d("Yatzy", "Set score " + i)
                                                    p.setFixedScore(scores[i].toInt(), false)
                                                }
                                            }
                                            // Without previous scores the sheet is redrawn at once
                                            // and only the unplayed lines follow mActive.
                                            if (previousScore == null) {
                                                Log.d("Yatzy", "Redisplay all points")
                                                mGameState.player!!.mPoints.redisplay()
                                                if (mActive) mGameState.player!!.mPoints.enableUnplayed()
                                                else mGameState.player!!.mPoints.disableUnplayed()
                                            }
                                            displayTotalScore(mGameState.player!!.mPoints.totalScore)
                                            // With previous scores every line is locked. After
                                            // 2500 ms redisplayAfter calls back onRedisplay on
                                            // this fragment, which unlocks lines again according
                                            // to mActive.
                                            if (previousScore != null) {
                                                // Broadcast des scores de l'autres joueur apres le tour.
                                                // mettre à jour leurs feuilles  et lancer un timer pour
                                                // arriver à l'écran d'avant  dans 2,5 secondes'
                                                Log.d("Yatzy", "Disable all points")
                                                mGameState.player!!.mPoints.disableAll()
                                                Log.d("Yatzy", "Redisplay after")
                                                mGameState.player!!.mPoints.redisplayAfter(2500, this)
                                            }
                                        } else {
                                            // On other turns only the stored scores are redrawn;
                                            // no old-to-new transition is shown.
                                            for ((i, p) in mGameState.player!!.mPoints.mPoints.withIndex()) {
                                                p.setFixedScore(scores[i].toInt(), false)
                                            }
                                            mGameState.player!!.mPoints.redisplay()
                                            displayTotalScore(mGameState.player!!.mPoints.totalScore)
                                            if (mActive) mGameState.player!!.mPoints.enableUnplayed()
                                            else mGameState.player!!.mPoints.disableUnplayed()
                                        }
                                    }

                                    // Turn 1 clears every held flag and sets all five values.
                                    // Turns 2 and 3 change only dice that are not held, so held
                                    // dice keep their faces. Dice can be clicked on turns 1 and 2
                                    // by the active player but never on turn 3. Each changed die
                                    // gets this fragment as its thrown listener.
                                    if (mTurn == 1) {
                                        for ((i, d) in mGameState.dice.withIndex()) {
                                            d.setEnabled(mActive)
                                            d.mFixed = false
                                            d.setOnThrownListener(this)
                                            d.setNewValue(diceValues[i].toInt())
                                        }
                                    } else if (mTurn == 2) {
                                        for ((i, d) in mGameState.dice.withIndex()) {
                                            d.setEnabled(mActive)
                                            if (!d.mFixed) {
                                                d.setOnThrownListener(this)
                                                d.setNewValue(diceValues[i].toInt())
                                            }
                                        }
                                    } else if (mTurn == 3) {
                                        for ((i, d) in mGameState.dice.withIndex()) {
                                            d.setEnabled(false);
                                            if (!d.mFixed) {
                                                d.setOnThrownListener(this)
                                                d.setNewValue(diceValues[i].toInt())
                                            }
                                        }
                                    }

                                    // The roll button and pull-to-refresh are usable only by the
                                    // active player with turn below 3; otherwise the button gets
                                    // the grey filter.
                                    if (mTurn < 3) {
                                        mRootView.findViewById<SwipeRefreshLayout>(R.id.swipe).setEnabled(mActive)
                                        mRootView.findViewById<ImageView>(R.id.btn_roll).setEnabled(mActive)
                                        mRootView.findViewById<ImageView>(R.id.btn_roll).background.setColorFilter(if (mActive) null else bwClorFilter)
                                    } else {
                                        mRootView.findViewById<SwipeRefreshLayout>(R.id.swipe).setEnabled(false)
                                        mRootView.findViewById<ImageView>(R.id.btn_roll).setEnabled(false)
                                        mRootView.findViewById<ImageView>(R.id.btn_roll).background.setColorFilter(bwClorFilter)
                                    }

                                    // Marks the current turn on the player's turn indicator when
                                    // there is one.
                                    if (mGameState.player != null && mGameState.player!!.mTurns != null) {
                                        mGameState.player!!.mTurns!!.setFixedTurn(mTurn)
                                    }

                                    displayPlayerInToolbar(curPlayer)

                                    // Stops the refresh spinner started by a pull, whoever the
                                    // current player is.
                                    mRootView.findViewById<SwipeRefreshLayout>(R.id.swipe).setRefreshing(false)
                                } else {
                                    // The end of the game is signalled only when previousScores
                                    // and end are both present; the host handles it through
                                    // endNetGame with the game code.
                                    if (data["previousScores"] != null && data["end"] != null) {
                                        this.mNetGameInterfaceListener?.endNetGame(code);
                                    }
                                }
                            }
                        }
                    })
        }
    }

    /**
     * Collects the indices of dice that are not held and merges them as "replay" into the player's
     * document. The new values arrive later through the snapshot listener, not from this call;
     * e.g. with dice 0 and 3 held it writes [1, 2, 4].
     */
    fun firestoreReplayDie() {
        var replay = ArrayList<Int>()

        for (i in 0..4) {
            if (!mGameState.dice[i].mFixed) {
                replay.add(i)
            }
        }

        // With every die held there is nothing to roll, so no write is made.
        if (replay.size == 0) return;

        if (this.gameCode != null) {
            val db = FirebaseFirestore.getInstance()
            // The merge keeps the document's other fields, such as an earlier "select", and only
            // replaces "replay".
            db.collection("game").document(gameCode!!).collection("gamers").document(playerName!!)
                    .set(hashMapOf("replay" to replay), SetOptions.merge())
                    .addOnSuccessListener {
                        Log.d("Yatzy", "NetGame: Set Die to replay Success")
                    }
                    .addOnFailureListener {
                        Log.d("Yatzy", "NetGame: Set Die to replay failed." + it.localizedMessage)
                        enableAll()
                    }
        }
    }

    /**
     * Merges the chosen score line index as "select" into the player's document. The updated sheet
     * comes back through the snapshot listener, and a failed write restores input through
     * enableAll.
     */
    fun firestoreSelectPoint(position: Int) {
        if (this.gameCode != null) {
            val db = FirebaseFirestore.getInstance()
            db.collection("game")
                    .document(gameCode!!)
                    .collection("gamers")
                    .document(playerName!!)
                    .set(hashMapOf("select" to position), SetOptions.merge())
                    .addOnSuccessListener {
                        Log.d("Yatzy", "NetGame: Select point Success")
                    }
                    .addOnFailureListener {
                        Log.d("Yatzy", "NetGame: Select point failed." + it.localizedMessage)
                        enableAll()
                    }
        }
    }

    /**
     * Sends the score to the toolbar as text; the two null checks only affect logging and whether
     * the call is made.
     */
    fun displayTotalScore(score: Int) {

        if (mToolbarInterfaceListener == null) {
            Log.d("Yatzy", "toolbarinterface is null")
        } else {
            Log.d("Yatzy", "toolbarinterface is not null")
        }

        if (mToolbarInterfaceListener != null)
            mToolbarInterfaceListener?.setTotalScore("" + score)
    }

    // Grayscale color matrix used to show the roll button as disabled
    private val brightness = 10F
    /**
     * A 4x5 matrix whose red, green and blue rows each take 0.33 of every colour channel plus
     * brightness, while alpha passes unchanged. E.g. a pixel (90, 120, 150) becomes about 128.8 in
     * each channel, a grey.
     */
    private val colorMatrix: FloatArray = floatArrayOf(
        .33f, .33f, .33f, 0f, brightness,
        .33f, .33f, .33f, 0f, brightness,
        .33f, .33f, .33f, 0f, brightness,
        0f, 0f, 0f, 1f, 0f)

    internal val bwClorFilter : ColorMatrixColorFilter = ColorMatrixColorFilter(colorMatrix)

    /**
     * The toolbar title is the player's name followed by one of two strings, depending on whether
     * that player is the local one.
     */
    fun displayPlayerInToolbar(name : String?) {

        if (name == playerName) {
            if (mToolbarInterfaceListener != null) mToolbarInterfaceListener?.setTitle("$name ${resources.getString(R.string.its_your_turn)}")
        } else {
            if (mToolbarInterfaceListener != null) mToolbarInterfaceListener?.setTitle("$name ${resources.getString(R.string.is_playing)}")
        }
    }

    /**
     * Runs after a die is toggled. The roll controls stay usable only while at least one die is
     * free, because firestoreReplayDie writes nothing when every die is held.
     */
    override fun onDiceClick() {

        var allFixed = true

        for (d in mGameState.dice) {
            if (!d.mFixed) {
                allFixed = false;
                break
            }
        }

        mRootView.findViewById<SwipeRefreshLayout>(R.id.swipe).setEnabled(!allFixed)
        mRootView.findViewById<ImageView>(R.id.btn_roll).setEnabled(!allFixed)
        mRootView.findViewById<ImageView>(R.id.btn_roll).background.setColorFilter(if (allFixed) bwClorFilter else null)

    }

    /**
     * Re-enables only the die at that index and only while the local player may still reroll.
     * Removing the listener stops later value changes from calling back here.
     */
    override fun onThrown(position: Int) {
        mGameState.dice[position].setEnabled(mActive && mTurn < 3)
        mGameState.dice[position].setOnThrownListener(null)
    }

    /**
     * Reached both from a pull-to-refresh and from the roll button's click handler.
     */
    override fun onRefresh() {

        Log.d("Yatzy", "On replay")
        // Input is locked until the next snapshot, or a failed write, re-enables the right
        // controls. This stops a second roll or selection from being sent before the first is
        // applied.
        disableAll()
        firestoreReplayDie()
    }

    /**
     * Locks input in the same way as a roll before the chosen line is written.
     */
    override fun onPointClick(position: Int) {

        Log.d("Yatzy", "On Point Click")
        disableAll()
        firestoreSelectPoint(position)
    }

    /**
     * Called after the delay set up in the listener and from enableAll. It restores the total and
     * unplayed lines from the Player built by the latest snapshot.
     */
    override fun onRedisplay() {

        if (mGameState.player != null) {
            val totalScore = mGameState.player!!.mPoints.totalScore
            displayTotalScore(totalScore)
            if (mActive)
                mGameState.player!!.mPoints.enableUnplayed()
            else
                mGameState.player!!.mPoints.disableUnplayed()
        }
    }

    /**
     * Locks dice, score lines, pull-to-refresh and the roll button together, and greys the button.
     */
    fun disableAll() {

        for (d in mGameState.dice) {
            d.setEnabled(false)
        }

        if (mGameState.player != null && mGameState.player!!.mPoints != null) {
            mGameState.player!!.mPoints.disableAll()
        }

        mRootView.findViewById<SwipeRefreshLayout>(R.id.swipe).setEnabled(false)
        mRootView.findViewById<ImageView>(R.id.btn_roll).setEnabled(false)
        mRootView.findViewById<ImageView>(R.id.btn_roll).background.setColorFilter(bwClorFilter)
    }

    /**
     * Gives back, after a failed write, the input that disableAll took, as the last snapshot left
     * it: no snapshot follows to do so.
     */
    fun enableAll() {
        for (d in mGameState.dice) {
            d.setEnabled(mActive && mTurn < 3)
        }
        // onDiceClick runs only when the player may roll, so the roll button again follows which
        // dice are held; otherwise it stays locked as disableAll left it.
        if (mActive && mTurn < 3) onDiceClick()
        onRedisplay()
        // Stops the spinner because the failed action will bring no snapshot to stop it.
        mRootView.findViewById<SwipeRefreshLayout>(R.id.swipe).setRefreshing(false)
    }

    /**
     * Holds the five dice and the Player built from the latest snapshot. It is inner so it can
     * read the fragment's arguments.
     */
    inner class GameState {
        var dice: Array<Dice>
        var player: Player? = null

        var argPlayerName: String
        var argGameCode: String

        internal constructor(diceListener: Dice.OnDiceClickListener, activity: Activity, rootView: View, savedInstanceState: Bundle?) {
            // Each die is paired with its image view and its fix view and given a number from 1 to
            // 5; the array index runs from 0 to 4.
            dice = arrayOf(
                Dice(activity, rootView.findViewById(R.id.dice1), rootView.findViewById(R.id.fix1), 1),
                Dice(activity, rootView.findViewById(R.id.dice2), rootView.findViewById(R.id.fix2), 2),
                Dice(activity, rootView.findViewById(R.id.dice3), rootView.findViewById(R.id.fix3), 3),
                Dice(activity, rootView.findViewById(R.id.dice4), rootView.findViewById(R.id.fix4), 4),
                Dice(activity, rootView.findViewById(R.id.dice5), rootView.findViewById(R.id.fix5), 5))
            for (d in dice) {
                d.setOnDiceClickListener(diceListener)
            }
            // Uses !!, so building GameState throws if the fragment has no arguments; neither
            // field is read elsewhere in this class.
            argPlayerName = arguments!!.getString("player_name") as String
            argGameCode = arguments!!.getString("game_code") as String
        }
    }

    companion object {

        /**
         * Stores the code and name under the keys that onCreate and GameState read back.
         */
        @JvmStatic
        fun newInstance(code: String, playerName: String): NetGame {

            val game = NetGame()
            val b = Bundle()
            b.putString("player_name",playerName)
            b.putString("game_code",code)
            game.arguments = b

            return game
        }
    }
}// Required empty public constructor

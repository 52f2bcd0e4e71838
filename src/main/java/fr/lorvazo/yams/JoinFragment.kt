/*
 * Keeps a live Firestore query on "game" documents whose "open" field is true, turns each into a
 * row of player names, and merges every snapshot into a RecyclerView adapter so rows change in
 * place rather than being rebuilt. Tapping a row writes or deletes a document named after the
 * player under that game's "players" subcollection. On success the row shows a spinner, and a
 * second listener watches that game's document until "open" turns false, then hands off to the
 * host through startNetGame. The joined code in savedSelectedCode survives recreation through the
 * state bundle, and both listeners live only between onStart and onStop.
 */
package fr.lorvazo.yams

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.messaging.FirebaseMessaging

import fr.lorvazo.yams.helpers.Preferences

/**
 * Lists the open network games and lets the player join one of them.
 * The host activity must implement [NetGameInterface].
 */
class JoinFragment : Fragment() {
    /**
     * Code of the game this player joined and is watching, or null. Set after a successful join,
     * cleared after leaving that game, and read by setGames and onStart after recreation.
     */
    private var savedSelectedCode: String? = null
    internal lateinit var mRootView: View
    private var listenGamesRegistration: ListenerRegistration? = null
    private var listenGameRegistration: ListenerRegistration? = null

    var mNetGameInterfaceListener: NetGameInterface? = null

    /**
     * One list row. disabled is true when the player's name is already in the game's players
     * array; clicks on such rows are ignored.
     */
    inner class ToJoin constructor(internal var code: String, internal var players: String, internal var disabled: Boolean) {
        /**
         * Scratch flag for setGames: rows still marked gone after a merge are absent from the
         * latest snapshot and get removed.
         */
        internal var gone: Boolean = false
        /**
         * True once this player's join write succeeded; it drives the row's progress spinner.
         */
        internal var mSelected: Boolean = false
    }

    inner class GamesAdapter internal constructor() : RecyclerView.Adapter<GamesAdapter.ViewHolder>() {
        private var games: ArrayList<ToJoin>? = ArrayList()

        val selectedCode: String?
            get() {
                for (g in games!!) {
                    if (g.mSelected) {
                        return g.code
                    }
                }
                return null
            }

        /**
         * An empty current list adopts the incoming one whole and reapplies savedSelectedCode.
         * Otherwise the incoming list is merged in, so only changed rows are notified. Example:
         * current [A,B,C], incoming [B,D]: A and C are marked gone, B is kept, D is appended
         * giving [A,B,C,D], and the backward pass removes C then A, leaving [B,D].
         */
        fun setGames(games: ArrayList<ToJoin>) {
            if (this.games == null || this.games!!.size == 0) {
                this.games = games
                if (savedSelectedCode != null) {
                    for (g in this.games!!) {
                        if (g.code == savedSelectedCode) {
                            g.mSelected = true
                        }
                    }
                }
                this.notifyDataSetChanged()
            } else {
                // Every existing row starts as gone; a code match in the loop below clears the
                // flag.
                for (g in this.games!!) {
                    g.gone = true
                }
                for (t in games) {
                    var found = false
                    var i = 0
                    val code = t.code
                    for (g in this.games!!) {
                        if (g.code == code) {
                            found = true
                            g.gone = false
                            t.gone = false
                            // Carries the joined state to the fresh object so the spinner survives
                            // a refresh.
                            t.mSelected = g.mSelected
                            // The row is replaced only when its player text differs, and i is the
                            // row's current position in the list.
                            if (g.players != t.players) {
                                this.games!![i] = t
                                this.notifyItemChanged(i)
                            }
                        }
                        ++i
                    }
                    if (!found) {
                        t.gone = false
                        this.games!!.add(t)
                        this.notifyItemInserted(this.games!!.size - 1)
                    }
                }
                // Walking from the end keeps the indices of rows not yet checked valid after
                // removeAt, and each notifyItemRemoved gets the position at that moment.
                var i = this.games!!.size
                while (--i >= 0) {
                    if (this.games!![i].gone) {
                        this.games!!.removeAt(i)
                        this.notifyItemRemoved(i)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val v = layoutInflater.inflate(R.layout.item_joingame, parent, false)
            return ViewHolder(v)
        }

        /**
         * Copies the row into the holder; the click handler later reads mCode and mDisabled from
         * it.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val g = games!![position]
            holder.mPlayers.text = g.players
            holder.mCode = g.code
            holder.mDisabled = g.disabled
            holder.mProgress.visibility = if (g.mSelected) View.VISIBLE else View.INVISIBLE
        }

        override fun getItemCount(): Int {
            return if (games == null) 0 else games!!.size
        }

        /**
         * Toggles the tapped code and leaves any other joined game; passing null leaves every
         * joined game. mSelected only changes in the Firestore success callbacks, so the list
         * updates after the server accepts the write.
         */
        internal fun setGameSelected(code: String?) {
            if (null != games) {
                for (g in games!!) {
                    if (code != null && code == g.code) {
                        //Click code
                        firestoreJoinGame(code, !g.mSelected, g)
                    } else {
                        //Other codes
                        if (g.mSelected) {
                            firestoreJoinGame(g.code, false, g)
                        }
                    }
                }
            }
        }

        inner class ViewHolder constructor(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            var mCode: String? = null
            var mDisabled: Boolean? = null
            var mPlayers: TextView
            var mCard: CardView

            var mProgress: ProgressBar

            init {
                mPlayers = view.findViewById(R.id.textview_items)
                mCard = view.findViewById(R.id.card_view)
                mCard.setOnClickListener(this)
                mProgress = view.findViewById(R.id.progress)
                mProgress.visibility = View.INVISIBLE
            }

            /**
             * mDisabled is null until the holder is first bound, and rows the player already
             * belongs to stay inert.
             */
            override fun onClick(v: View) {
                val d = mDisabled
                if (d != null && !d) {
                    setGameSelected(mCode)
                }
            }

        }
    }

    fun setStartNetGameListener(listener: NetGameInterface?) {
        this.mNetGameInterfaceListener = listener
    }

    /**
     * The cast throws ClassCastException if the host activity does not implement NetGameInterface.
     */
    override fun onAttach(activity: Activity) {
        setStartNetGameListener(activity as NetGameInterface)
        super.onAttach(activity)
    }

    /**
     * Cleared so snapshot callbacks arriving after detach do not reach the old activity.
     */
    override fun onDetach() {
        setStartNetGameListener(null)
        super.onDetach()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        mRootView = inflater.inflate(R.layout.joinnet, container, false);
        setHasOptionsMenu(true);

        // The checkbox starts from the stored preference; a click changes the "netgame" topic
        // subscription and stores the new value at once, without waiting for the subscription
        // result.
        val checkBoxReceiveNotifications = mRootView.findViewById<CheckBox>(R.id.receive_notification_option)
        val receiveNotifications = Preferences.getReceiveNotification(activity)
        checkBoxReceiveNotifications.isChecked = receiveNotifications
        checkBoxReceiveNotifications.setOnClickListener{ view ->
            firebaseSubscribeNetgameTopic((view as CheckBox).isChecked)
            Preferences.setReceiveNotification(activity, view.isChecked)
        }

        // Leave any joined game and start a game of our own
        mRootView.findViewById<Button>(R.id.btn_start_mine).setOnClickListener {
            val rv = mRootView.findViewById<RecyclerView>(R.id.games)
            val adapter = rv.adapter as GamesAdapter
            // The leave deletes run asynchronously, so the fragment is replaced without waiting
            // for them.
            adapter.setGameSelected(null)
            activity?.run {
                this.supportFragmentManager?.run {
                    this.beginTransaction().replace(R.id.container, StartFragment.newInstance(arguments?.getString("playerName")!!), "tag_start_net").commit()
                }
            }
        }
        // The adapter is attached here, before the first snapshot arrives, because the listener
        // callbacks look it up through mRootView.
        val rv = mRootView.findViewById<RecyclerView>(R.id.games);
        rv.setLayoutManager(LinearLayoutManager(activity))
        rv.adapter = GamesAdapter()
        if (savedInstanceState != null) {
            // Restores the joined game's code. The row highlight is reapplied by setGames on the
            // first load, and watching the game resumes in onStart.
            savedSelectedCode = savedInstanceState.getString("codeSelected")
        }
        return mRootView
    }

    /**
     * The list query starts on every start, and watching a joined game resumes if its code is
     * known.
     */
    override fun onStart() {
        super.onStart()
        listenGamesRegistration = firestoreGetGames()
        savedSelectedCode?.let { firestoreListenGame(it) }
    }

    /**
     * Both listeners stop here, so a game closing while the fragment is stopped is only noticed
     * after the next onStart.
     */
    override fun onStop() {
        listenGamesRegistration?.remove()
        listenGameRegistration?.remove()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("codeSelected", savedSelectedCode)
        super.onSaveInstanceState(outState)
    }

    /**
     * Each snapshot rebuilds the full list of open games and hands it to setGames. Documents
     * without a players array are skipped. Example: players ["A","B"] with playerName "B" gives a
     * row reading "A, B" that is disabled.
     */
    private fun firestoreGetGames(): ListenerRegistration {
        Log.d("Yatzy", "firestoreGetGames")
        val db = FirebaseFirestore.getInstance()
        val query = db.collection("game").whereEqualTo("open", true)
        return query.addSnapshotListener(EventListener { snapshot, e ->
            if (e != null) {
                // On error the current rows are left unchanged.
                Log.w("Yatzy", "Listen failed.", e)
                return@EventListener
            }
            Log.d("Yatzy", "JoinFragment: Get Games Success")
            val games = arrayListOf<ToJoin>()
            for (doc in snapshot!!) {
                if (doc.exists()) {
                    val code = doc.id
                    val game = doc.data
                    @Suppress("UNCHECKED_CAST")
                    val players = game.get("players") as ArrayList<String>?
                    if (players != null) {
                        Log.d("Yatzy", "code: $code, players: $players")
                        val name = arguments?.getString("playerName")
                        games.add(ToJoin(code, players.joinToString(), players.contains(name)))
                    }
                } else {
                    Log.d("Yatzy", "JoinFragment: No such document")
                }
            }
            val rv = mRootView.findViewById<RecyclerView>(R.id.games)
            val adapter = rv.adapter as GamesAdapter
            adapter.setGames(games)
        })
    }

    /**
     * Joining writes a document keyed by the player name with a single "name" field; leaving
     * deletes it. Nothing happens when the arguments lack "playerName", and failures are only
     * logged, so the row keeps its previous state.
     */
    private fun firestoreJoinGame(code: String, join: Boolean, tojoin: ToJoin) {
        Log.d("Yatzy", "join($join): $code")
        val db = FirebaseFirestore.getInstance()
        arguments?.getString("playerName")?.let {
            if (join) { //Add player
                val ref = db.collection("game").document(code).collection("players").document(it)
                val data = hashMapOf("name" to it)
                ref.set(data)
                        .addOnSuccessListener {
                            Log.d("Yatzy", "JoinFragment: Add success")
                            tojoin.mSelected = join
                            val rv = mRootView.findViewById<RecyclerView>(R.id.games)
                            val adapter = rv.adapter as GamesAdapter
                            adapter.notifyDataSetChanged()
                            // A successful join records the code and starts watching it;
                            // firestoreListenGame drops any earlier watch first.
                            if (tojoin.mSelected) {
                                savedSelectedCode = tojoin.code
                                firestoreListenGame(tojoin.code)
                            }
                        }
                        .addOnFailureListener {
                            Log.d("Yatzy", "JoinFragment: Add failed: ${it.localizedMessage}")
                        }
            } else { //Remove player
                db.collection("game").document(code).collection("players").document(it)
                    .delete()
                    .addOnSuccessListener {
                        Log.d("Yatzy", "JoinFragment: Delete success")
                        tojoin.mSelected = join
                        val rv = mRootView.findViewById<RecyclerView>(R.id.games)
                        val adapter = rv.adapter as GamesAdapter
                        adapter.notifyDataSetChanged()
                        // Leaving the watched game stops watching it
                        if (savedSelectedCode == tojoin.code) {
                            listenGameRegistration?.remove()
                            savedSelectedCode = null
                        }
                    }
                    .addOnFailureListener {
                        Log.d("Yatzy", "JoinFragment: Delete failed: ${it.localizedMessage}")
                    }
            }
        }
    }

    /**
     * Only one game document is watched at a time, since any earlier registration is removed
     * before the new one is added.
     */
    private fun firestoreListenGame(code: String) {
        listenGameRegistration?.remove()
        val db = FirebaseFirestore.getInstance()
        val docRef = db.collection("game").document(code)
        listenGameRegistration = docRef.addSnapshotListener(EventListener { snapshot, e ->
            if (e != null) {
                Log.w("Yatzy", "Listen failed.", e)
                return@EventListener
            }
            if (snapshot != null) {
                val game = snapshot.data
                if (game != null) {
                    val open = game.get("open")
                    // The game starts once its host closes it
                    if (open != null && open == false) {
                        mNetGameInterfaceListener?.startNetGame(code, arguments?.getString("playerName")!!)
                    }
                }
            }
        })
    }

    /**
     * Subscription results are only logged; the stored preference does not depend on them.
     */
    private fun firebaseSubscribeNetgameTopic(subscribe: Boolean) {
        if (subscribe) {
            FirebaseMessaging.getInstance().subscribeToTopic("netgame")
                    .addOnCompleteListener { task -> Log.d("Yatzy", "Subscribe ok: ${task.isSuccessful}") }
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("netgame")
                    .addOnCompleteListener { task -> Log.d("Yatzy", "Unsubscribe ok: ${task.isSuccessful}") }
        }
    }

    /**
     * Several reads of "playerName" use !! and throw if the fragment was built without that
     * argument.
     */
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment JoinFragment.
         */
        @JvmStatic
        fun newInstance(playerName : String) =
                JoinFragment().apply {
                    arguments = Bundle().apply {
                        putString("playerName", playerName)
                    }
                }
    }
}

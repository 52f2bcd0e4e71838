package fr.lorvazo.yams

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import java.io.Serializable

private const val TAG = "Yatzy"

/**
A simple [Fragment] subclass.
Use the [StartFragment.newInstance] factory method to
create an instance of this fragment.
 */
class StartFragment : Fragment() {
    /**
     * Implemented by activity to wait when user left the game before
     * the other player joinded
     */
    interface OnGameFreedListener {
        fun gameFreed()
    }

    /*
     * Class that encapsulate the player
     */
     class Player(id: String, name: String): Serializable {
         var id: String = id
             internal set
         var name: String = name
             internal set
         /**
          * Nullable in type, but it starts as false and is only set from Boolean values.
          */
         var selected: Boolean? = false // the player is selected for the game
         internal var gone: Boolean? = false // the player has left the game
    }

    /**
     * Null until Firestore's add succeeds. It is then the generated id of the game document and
     * forms the path for every later read and write.
     */
    internal var code: String? = null // the unique identifier of the game
    internal lateinit var adapter: PlayersAdapter // the adapter that displays the players

    var mListener: OnGameFreedListener? = null

    var mNetGameInterfaceListener: NetGameInterface? = null


    internal lateinit var mRootView: View

    // keep the listen that receive players updated
    private var listenPlayersRegistration: ListenerRegistration? = null

    fun setOnGameFreedListener(listener: OnGameFreedListener?) {
        mListener = listener
    }
    fun setStartNetGameListener(listener: NetGameInterface?) {
        mNetGameInterfaceListener = listener
    }

    /*
     Save current state of the activity
    */
    override fun onSaveInstanceState(outState: Bundle) {
        // save code
        outState.putString("code", code)
        // save players
        outState.putSerializable("players", adapter.players)

        // The list is stored with putSerializable, so Player must stay Serializable for state
        // restore to work.
        super.onSaveInstanceState(outState)
    }

    /*
    The Activity hosting this fragment must implement the listener
    */
    override fun onAttach(activity: Activity) {
        // Both casts throw ClassCastException unless the host activity implements
        // OnGameFreedListener and NetGameInterface.
        setOnGameFreedListener( activity as OnGameFreedListener )
        setStartNetGameListener(activity as NetGameInterface)
        super.onAttach(activity)
    }
    override fun onDetach() {
        setOnGameFreedListener(null)
        setStartNetGameListener(null)
        super.onDetach()
    }

    /*
    Listener must be removed when activity is stopped, and registered again when it starts
    */
    override fun onStart() {
        super.onStart()
        listenPlayersRegistration = firestoreGetPlayers()
    }
    override fun onStop() {
        // Removing the registration stops snapshot callbacks from updating the adapter and views
        // after the fragment is stopped.
        listenPlayersRegistration?.remove()
        super.onStop()
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.startnet, container, false)

        // set cancel button action
        mRootView.findViewById<Button>(R.id.btn_cancel).setOnClickListener { firestoreFreeGame() }

        // set play button action
        mRootView.findViewById<Button>(R.id.btn_play).setOnClickListener {
            // if no player selected display message else start the game
            var selected = 0
            // selected is only ever assigned non-null Booleans, so the assertion holds.
            for (i in adapter.players.indices)
                if (adapter.players[i].selected!!) selected++
            if (selected == 0) {
                val toast = Toast.makeText(
                    activity,
                    activity!!.resources.getString(R.string.wait_players),
                    Toast.LENGTH_SHORT
                )
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            } else
                firestoreStartGame()

        }

        // configure the recycler view with the adapter for the players
        adapter = PlayersAdapter()
        mRootView.findViewById<RecyclerView>(R.id.players).let{
            it.layoutManager = LinearLayoutManager(activity)
            it.adapter = adapter
        }

        // enable/disable play button
        mRootView.findViewById<Button>(R.id.btn_play).isEnabled = adapter.canPlay()!!

        // After recreation, the restored code makes the check below skip firestoreOpenGame.
        // Without it, every rotation would add a new game document.
        savedInstanceState?.apply {
            // restore code
            code = getString("code")
            // restore players
            adapter.setPlayers(getSerializable("players") as ArrayList<Player>)
        }

        // if no code => open game
        if(code==null) firestoreOpenGame()

        return mRootView
    }

    /*
    when the state of a player changes, the firestore database is updated
     */
    fun firestorePlayerSetSelected(player: Player, selected: Boolean) {
        val db = FirebaseFirestore.getInstance()
        code?.let {
            // if state changed
            val updateDocument = db.collection("game").document(code!!).collection("players")
                .document(player.id)
            val data = hashMapOf<String,Any>("selected" to selected)
            // Merge changes only "selected" and keeps the other fields of the player document,
            // such as "name" and "start".
            updateDocument.set(data, SetOptions.merge())
                .addOnSuccessListener { Log.d(TAG, "StartFragment: Set Selected Success") }
                .addOnFailureListener { e -> Log.d(TAG, "StartFragment: Set Selected failed." + e.localizedMessage) }
        }
    }

    /**
    a game is opened in Firestore
    game saved in [game]/
    Listen for players when it is successful
     */
    fun firestoreOpenGame() {
        Log.d(TAG, "StartFragment: firestoreOpenGame")

        val db = FirebaseFirestore.getInstance()
        val playerName = arguments?.getString("playerName")
        val game = hashMapOf<String,Any?>(
            "open" to true,
            "owner" to playerName,
            "players" to arrayListOf(playerName)
        )

        // add lets Firestore generate the document id, which then becomes the game code.
        db.collection("game")
            .add(game)
            .addOnSuccessListener {
                Log.d(TAG, "StartFragment: Open game success")
                // Listen to players in the game
                code = it.id
                // Listening can only start here, because the players path needs the generated id
                // as code. A stopped fragment starts it in onStart; a destroyed one frees the game.
                if (!isAdded) it.delete()
                else if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
                    listenPlayersRegistration = firestoreGetPlayers()
            }
            .addOnFailureListener { e ->
                Log.d(TAG, "StartFragment: Open game failed: " + e.localizedMessage)
            }
    }

    /**
     the game is deleted in Firestore
     */
    fun firestoreFreeGame() {
        Log.d(TAG, "StartFragment: firestoreFreeGame")

        // delete the game
        val db = FirebaseFirestore.getInstance()
        // Until the game document has been added, code is null and cancel leaves at once. The
        // game, if added later, is then deleted by firestoreOpenGame.
        if (code == null) mListener?.gameFreed()
        code?.let {
            (activity as MainActivity).setProgressbarVisible(true)
            db.collection("game").document(code!!)
                .delete()
                .addOnSuccessListener {
                    Log.d(TAG, "StartFragment: Free game success")
                    (activity as MainActivity).setProgressbarVisible(false)
                    // gameFreed is called after success and after failure alike, so the host
                    // leaves the game whichever way the delete ends.
                    mListener?.gameFreed()
                }
                .addOnFailureListener { e ->
                    Log.d(TAG, "StartFragment: Free game failed: " + e.localizedMessage)
                    (activity as MainActivity).setProgressbarVisible(false)
                    mListener?.gameFreed()
                }
        }
    }

    /**
     * retreive players list in firestore
    listen for changes
    document saved in [game]/[code]/players/
     */
    fun firestoreGetPlayers(): ListenerRegistration? {
        Log.d(TAG, "StartFragment: firestoreGetPlayers")
        val db = FirebaseFirestore.getInstance()
        // Returns null, and registers nothing, while no game has been opened.
        return  code?.let {
            db.collection("game").document(code!!).collection("players")
                .addSnapshotListener { querySnapshot: QuerySnapshot?, firestoreException: FirebaseFirestoreException? ->
                    if (firestoreException != null) {
                        Log.w(TAG, "StartFragment: Listen failed.", firestoreException)
                        // On a listen error, the displayed list keeps its previous contents.
                        return@addSnapshotListener
                    }
                    Log.d(TAG, "StartFragment: Get players Success")
                    val players = ArrayList<Player>()
                    // Firestore passes a non-null snapshot whenever the exception is null, so this
                    // assertion holds after the error check above.
                    for (document in querySnapshot!!) {
                        if (document.exists()) {
                            val data = document.data
                            // Player documents without a "name" field are skipped. A missing
                            // "selected" field leaves the player unselected (false).
                            data["name"]?.let {
                                    val player = Player(document.id, data["name"] as String)
                                    players.add(player)
                                    data["selected"]?.let { player.selected = data["selected"] as Boolean}
                            }
                        } else {
                            Log.d(TAG, "StartFragment: No such document")
                        }
                    }
                    // set players list in adapter
                    adapter.setPlayers (players)
                }
        }
    }

    /*
    set start for game
    document saved in [game]/[code]/players/[player]
     */
    fun firestoreStartGame() {
        // Set start field in game/[code]/player/[currentPlayer]
        code?.let {
            val db = FirebaseFirestore.getInstance()
            val playersRef = db.collection("game").document(code!!).collection("players")
            // The current player's document is keyed by its name. Merge adds "start" without
            // clearing "selected" or "name".
            playersRef.document(arguments?.getString("playerName")!!)
                .set(hashMapOf("start" to true), SetOptions.merge())
                .addOnSuccessListener {
                    Log.d(TAG, "StartFragment: Start Game Success")
                    // start game for current player
                    code?.let {
                       // The game starts only after the "start" flag has been written. A failed
                       // write leaves the player on this screen.
                       mNetGameInterfaceListener?.startNetGame(code!!, arguments?.getString("playerName")!!)
                    }
                }
                .addOnFailureListener { e -> Log.d(TAG, "StartFragment: Start Game failed." + e.localizedMessage) }
        }
    }

    /*
    Adapter that manage the list of players
     */
    inner class PlayersAdapter : RecyclerView.Adapter<PlayersAdapter.ViewHolder>() {
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var mName: TextView = view.findViewById(R.id.name)
            var mChecked: CheckBox = view.findViewById(R.id.checked)
        }

        var players: ArrayList<Player> = ArrayList()


        /**
         * The list is replaced as a whole on every snapshot, and the play button is re-evaluated
         * for the new selection.
         */
        internal fun setPlayers(players: ArrayList<Player>) {
            this.players = players

            // enable/disable play button
            mRootView.findViewById<Button>(R.id.btn_play).isEnabled = canPlay()!!

            // notify changes in recycler view
            notifyDataSetChanged()
        }

        // enable playing when at least one player selected
        fun canPlay (): Boolean? {
            // Returns true at the first selected player. An empty list gives false.
            for (i in players.indices) if(players[i].selected!!) return true
            return false
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_joinplayer, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            val player = players[position]
            holder.mName.text = player.name
            // detach the listener of a recycled holder so it does not fire for its previous player
            holder.mChecked.setOnCheckedChangeListener(null)
            // The listener is detached at this point, so restoring the state during binding does
            // not write back to Firestore.
            holder.mChecked.isChecked = player.selected!!

            // set current celected state
            holder.mChecked.setOnCheckedChangeListener { buttonView, isChecked ->
                // save selected state in firestore
                firestorePlayerSetSelected(player, isChecked)

                // enable/disable play button
                mRootView.findViewById<Button>(R.id.btn_play).isEnabled = canPlay()!!
            }
        }

        override fun getItemCount(): Int {
            return players.size
        }
    }

    companion object {
        /**
        Factory A new instance of fragment StartFragment.
        Sets the player name as a parameter in the Bundle
        the name is an identifier in the game
        @return A new instance of StartFragment
         */
        @JvmStatic
        fun newInstance(playerName: String) =
            StartFragment().apply {
                // "playerName" is read back by firestoreOpenGame and firestoreStartGame. It is the
                // owner and the id of this player's document.
                arguments = Bundle().apply {
                    putString("playerName", playerName)
                }
            }
    }
}

/*
 * Lists high scores in two swipeable tabs: tab 0 reads the local database, and tab 1 queries the
 * "point" collection in Firestore for the 100 highest-scoring documents. Each tab is a
 * ScoresFragment built by the pager adapter from its position, with its own RecyclerView adapter
 * whose rows open DisplayScoreActivity with the tapped entry. The launching intent may name a page
 * to open first and a 1-based rank per tab, whose row is highlighted and scrolled into view. The
 * world tab fills its list asynchronously, after the fragment's view has already been returned.
 */
package fr.lorvazo.yams.scores;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import fr.lorvazo.yams.R;
import fr.lorvazo.yams.helpers.Db;
import fr.lorvazo.yams.helpers.DbScore;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ScoresActivity extends AppCompatActivity {
    /**
     * Rank extras are 1-based positions in a list, and -1 or no extra means nothing is
     * highlighted.
     */
    public static final String EXTRA_LOCAL_RANK = "localrank";
    public static final String EXTRA_INITIAL_PAGE = "initialPage";
    public static final String EXTRA_DAY_RANK = "dayrank";
    public static final String EXTRA_WEEK_RANK = "weekrank";
    public static final String EXTRA_ALL_RANK = "allrank";
    /**
     * These constants serve both as pager positions and as the section number given to each
     * fragment, so they must stay 0 and 1 to match getCount.
     */
    public static final int HIGHSCORES_TAB_LOCAL = 0;
    public static final int HIGHSCORES_TAB_NET_ALL = 1;

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scores);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Without the extra, -1 leaves the pager on its first page, the local tab.
        int initialPage = getIntent().getIntExtra(ScoresActivity.EXTRA_INITIAL_PAGE, -1);
        if (initialPage >= 0) {
            mViewPager.setCurrentItem(initialPage);
        }
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The position becomes the fragment's section number, which decides whether it shows
            // local or world scores.
            return ScoresFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Must match the number of tab cases handled in getPageTitle and onCreateView.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the default locale, and any position other than the two
            // tabs gets no title.
            Locale l = Locale.getDefault();
            switch (position) {
                case HIGHSCORES_TAB_LOCAL:
                    return getString(R.string.title_scores_local).toUpperCase(l);
                case HIGHSCORES_TAB_NET_ALL:
                    return getString(R.string.title_scores_net_all).toUpperCase(l);
                default:
                    return null;
            }
        }
    }

    public static class ScoresFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The framework recreates fragments through this no-argument constructor, which is why the
         * section number travels in the arguments bundle set by newInstance rather than in a
         * field.
         */
        public ScoresFragment() {
        }

        public static ScoresFragment newInstance(int sectionNumber) {
            ScoresFragment fragment = new ScoresFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @NonNull
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_scores, container, false);

            int type = getArguments().getInt(ARG_SECTION_NUMBER);

            RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            switch (type) {
                case HIGHSCORES_TAB_LOCAL:
                    // The highlight rank comes from the hosting activity's intent, not from the
                    // fragment's arguments.
                    Integer lRank = getActivity().getIntent().getIntExtra(ScoresActivity.EXTRA_LOCAL_RANK, -1);

                    Db myDb = new Db(getActivity());
                    ArrayList<DbScore> lscores = myDb.getScores();
                    recyclerView.setAdapter(new LocalAdapter(lscores, lRank));
                    if (lRank != -1) {
                        // Scrolling to rank minus two brings the row above the highlighted one
                        // into view as context. Rank 5 sits at position 4 and scrolls to position
                        // 3, while ranks 1 and 2 clamp to 0.
                        layoutManager.scrollToPosition(Math.max(0, lRank - 2));
                    }
                    break;
                case HIGHSCORES_TAB_NET_ALL:
                    Log.d("Yatzy", "Load ww scores");
                    FirebaseFirestore db = FirebaseFirestore.getInstance();

                    // Fetches at most 100 documents ordered by their "score" field, highest first.
                    // The list only fills in the success callback, so it shows empty until then
                    // and stays empty on failure, which is just logged.
                    db.collection("point").orderBy("score",Query.Direction.DESCENDING).limit(100).get()
                            .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                                @Override
                                public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                                    Log.d("Yatzy", "Success");
                                    ArrayList<WorldScore> scores = new ArrayList<>();
                                    int rank = 1;
                                    // Each document holds one shared score and a "scoresIds" list
                                    // of entries, and every entry becomes its own row carrying the
                                    // document's score. The rank counter runs across documents, so
                                    // a first document with two entries yields ranks 1 and 2 and
                                    // the next starts at 3. Tied entries therefore still get
                                    // distinct ranks.
                                    for (DocumentSnapshot document : queryDocumentSnapshots) {
                                        if (document.exists()) {
                                            Map<String, Object> doc = document.getData();
                                            ArrayList<Map<String, Object>> documentScores = (ArrayList<Map<String, Object>>) doc.get("scoresIds");
                                            for (Map<String, Object> documentScore : documentScores) {
                                                Timestamp ts = (Timestamp) documentScore.get("time");
                                                // The Firestore timestamp becomes device-locale text
                                                // here, and DisplayScoreActivity shows it as is.
                                                WorldScore score = new WorldScore(ts.toDate().toLocaleString(), "" + doc.get("score"), (String) documentScore.get("name"), rank++, (String) documentScore.get("details"), (String) documentScore.get("country"));
                                                scores.add(score);
                                            }
                                        } else {
                                            Log.d("Yatzy", "No such document");
                                        }
                                    }
                                    // The query can finish after the fragment has left its
                                    // activity. Returning early avoids reading the intent of an
                                    // activity that is gone.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    int iRank = getActivity().getIntent().getIntExtra(ScoresActivity.EXTRA_ALL_RANK, -1);

                                    // The adapter is set only once every row is built, so no
                                    // partial list is ever shown.
                                    recyclerView.setAdapter(new WorldAdapter(scores, iRank));
                                    if (iRank != -1) {
                                        layoutManager.scrollToPosition(Math.max(0, iRank - 2));
                                    }
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d("Yatzy", e.getLocalizedMessage());
                        }
                    });

                    break;
            }
            return rootView;
        }


        /**
         * Binds world entries to item_world_score rows, with mHilitPosition holding the 1-based
         * rank to highlight.
         */
        public class WorldAdapter extends RecyclerView.Adapter<WorldAdapter.ViewHolder> {
            private ArrayList<WorldScore> mScores;
            int mHilitPosition;

            WorldAdapter(ArrayList<WorldScore> scores, int hilitPosition) {
                mScores = scores;
                mHilitPosition = hilitPosition;
            }

            public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
                TextView mRank;
                TextView mWho;
                TextView mWhen;
                TextView mScore;
                ImageView mFlag;
                RelativeLayout mLayout;

                ViewHolder(View itemView) {
                    super(itemView);

                    mLayout = itemView.findViewById(R.id.layout);
                    mRank = itemView.findViewById(R.id.rank);
                    mWho = itemView.findViewById(R.id.who);
                    mWhen = itemView.findViewById(R.id.when);
                    mScore = itemView.findViewById(R.id.score);
                    mFlag = itemView.findViewById(R.id.flag);

                    itemView.setOnClickListener(this);
                }

                @Override
                public void onClick(View view) {
                    // The holder's current adapter position indexes mScores, the same list the row
                    // was bound from.
                    int position = getAdapterPosition();
                    WorldScore score = mScores.get(position);

                    Intent intent = new Intent(getActivity(), DisplayScoreActivity.class);
                    // The "score" key sends DisplayScoreActivity into its world-entry branch, with
                    // the entry passed as a Serializable extra.
                    intent.putExtra("score", score);

                    startActivity(intent);
                }
            }

            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                Context context = parent.getContext();
                LayoutInflater inflater = LayoutInflater.from(context);
                View scoreView = inflater.inflate(R.layout.item_world_score, parent, false);

                return new ViewHolder(scoreView);
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                WorldScore score = mScores.get(position);

                holder.mRank.setText("" + score.rank);
                holder.mWho.setText(score.who);
                holder.mWhen.setText(score.when);
                holder.mScore.setText(score.score);

                // The flag drawable is looked up by name from the lower-cased country code, so
                // "FR" becomes flag_fr. getIdentifier returns 0 when no such drawable exists, and
                // the unknown flag is shown instead.
                int flagId = getResources().getIdentifier("drawable/flag_" + score.country.toLowerCase(), null, getActivity().getPackageName());
                if (flagId > 0) {
                    holder.mFlag.setImageResource(flagId);
                } else {
                    holder.mFlag.setImageResource(R.drawable.flag_unknown);
                }

                // Ranks are 1-based and positions 0-based, so rank 1 highlights position 0. Both
                // branches set a colour because recycled rows keep their previous background.
                if (mHilitPosition - 1 == position) {
                    holder.mLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.score_item_hilit));
                } else {
                    holder.mLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.score_item_normal));
                }
            }

            @Override
            public int getItemCount() {
                // A null list counts as empty.
                return mScores != null ? mScores.size() : 0;
            }
        }

        /**
         * Binds local database scores to item_local_score rows, reformatting each stored date with
         * the two formatters held by the adapter.
         */
        public class LocalAdapter extends RecyclerView.Adapter<LocalAdapter.ViewHolder> {
            private ArrayList<DbScore> mScores;
            private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
            /**
             * Held as an Integer but unboxed for the comparison with position, so -1 matches no
             * row.
             */
            Integer mHilitPosition;

            LocalAdapter(ArrayList<DbScore> scores, int hilitPosition) {
                mScores = scores;
                mHilitPosition = hilitPosition;
            }

            public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
                TextView mRank;
                TextView mWho;
                TextView mWhen;
                TextView mScore;
                RelativeLayout mLayout;

                ViewHolder(View itemView) {
                    super(itemView);

                    mLayout = itemView.findViewById(R.id.layout);
                    mRank = itemView.findViewById(R.id.rank);
                    mWho = itemView.findViewById(R.id.who);
                    mWhen = itemView.findViewById(R.id.when);
                    mScore = itemView.findViewById(R.id.score);

                    itemView.setOnClickListener(this);
                }

                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    DbScore score = mScores.get(position);

                    Intent intent = new Intent(getActivity(), DisplayScoreActivity.class);
                    // The "localscore" key sends the DbScore to DisplayScoreActivity's local
                    // branch.
                    intent.putExtra("localscore", score);

                    startActivity(intent);
                }
            }

            @NonNull
            @Override
            public LocalAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                Context context = parent.getContext();
                LayoutInflater inflater = LayoutInflater.from(context);
                View scoreView = inflater.inflate(R.layout.item_local_score, parent, false);

                return new ViewHolder(scoreView);
            }

            @Override
            public void onBindViewHolder(@NonNull LocalAdapter.ViewHolder holder, int position) {
                DbScore score = mScores.get(position);

                // The rank shown is the one stored in the DbScore, not one derived from the row
                // position.
                holder.mRank.setText("" + score.rank);
                holder.mWho.setText(score.who);
                String when;
                try{
                    // This is the same conversion as in DisplayScoreActivity: a "yyyy-MM-dd HH:mm"
                    // string becomes the short locale date-time. A value that does not parse
                    // leaves the date column empty.
                    Date dt = sdf.parse(score.when);
                    when = dateFormat.format(dt);
                } catch (Exception e){
                    when = "";
                }
                holder.mWhen.setText(when);
                holder.mScore.setText(score.score);

                // Same highlight rule as WorldAdapter: rank minus one equals the row position.
                if (mHilitPosition - 1 == position) {
                    holder.mLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.score_item_hilit));
                } else {
                    holder.mLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.score_item_normal));
                }
            }

            @Override
            public int getItemCount() {
                return mScores.size();
            }
        }
    }
}

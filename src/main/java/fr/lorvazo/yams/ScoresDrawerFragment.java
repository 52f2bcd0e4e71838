/*
 * Shows a score table with one header row per player name, six upper-section rows, a bonus row and
 * seven lower-section rows, each with one points cell per player. Scores are kept as strings in
 * MyData, one BoardColumn per player, so the table can be rebuilt by redisplay and restored from
 * saved state without losing them. setPoints writes into a column and then refreshes only that
 * column's cells. The table is drawn only once an activity is attached and player names are known,
 * from onCreateView or setPlayerNames. setPoints and restart need that data in place first,
 * because they use myData and rows directly.
 */
package fr.lorvazo.yams;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class ScoresDrawerFragment extends Fragment {
	
	/**
	 * Label and help arrays are parallel and read with the same helpsIndex, so each helps array
	 * must be at least as long as its titles array.
	 */
	private static int titles1[] = {
		R.string.as,
		R.string.deux,
		R.string.trois,
		R.string.quatre,
		R.string.cinq,
		R.string.six,
	};
	private static int helps1[] = {
		R.string.score_as,
		R.string.score_deux,
		R.string.score_trois,
		R.string.score_quatre,
		R.string.score_cinq,
		R.string.score_six,
	};	
	private static int titles2[] = {
	    R.string.brelan,
        R.string.carre,
        R.string.full,
        R.string.petite_suite,
        R.string.grande_suite,	
        R.string.yams,
        R.string.chance,
	};
	private static int helps2[] = {
	    R.string.score_brelan, 
	    R.string.score_carre, 
	    R.string.score_full, 
	    R.string.score_petite_suite,
	    R.string.score_grande_suite,
	    R.string.score_yams, 
	    R.string.score_chance,
	};
	/**
	 * Holds the 13 score rows in display order, so a row's index equals a position in
	 * BoardColumn.scores; the bonus row is kept apart in bonusRow.
	 */
	private ArrayList<TableRow> rows;
	private MyData myData;
	private LayoutInflater inflater;
	private Activity activity = null;
	private View parentView;
	private TableRow bonusRow;

	public static ScoresDrawerFragment newInstance() {
		ScoresDrawerFragment fragment = new ScoresDrawerFragment();
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			this.myData = new MyData(savedInstanceState);
		}
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.parentView = inflater.inflate(R.layout.scores_drawer,
				container, false);
		this.inflater = inflater;
		// If the names are not known yet, drawing waits until setPlayerNames supplies them.
		if ((activity != null) && (myData != null) && (myData.playerNames != null)) {
			redisplay();
		}		
		return parentView;
	}
	
	public void setPlayerNames(ArrayList<String> playerNames) { 
		// Existing data, such as data restored from saved state, is kept; names passed after that
		// are ignored. Before the view is built, onCreateView displays them.
		if (myData == null) {
			this.myData = new MyData(playerNames);
		}
		if (activity != null && parentView != null) {
			redisplay();
		}
	}
	
	/**
	 * A player of -1 means the next player in rotation, taken from MyData.nextRange; any other
	 * value must be a valid column index.
	 */
	public void setPoints(int player, Points points) {
		if (player == -1) {
			player = myData.nextRange();
		}	
		BoardColumn bc = myData.columns.get(player);
		for (Points.YamsPoint p : points.mPoints) {
		    if (p.mPlayed == true) {
		    	bc.scores.set(p.mPosition, "" + p.mScore);
		    } else {
		    	bc.scores.set(p.mPosition, "");
		    }
		}
		if (points.mBonus.mDisplayed) {
			bc.bonus = "" + points.mBonus.mScore;
		} else {
			bc.bonus = "";
		}
		// The total is stored and saved with the column, but redisplayColumn does not write it to
		// any cell.
		bc.total = "" + points.getTotalScore();
		redisplayColumn(player);
	}
	
	private void redisplayColumn(int player) {		
		BoardColumn bc = myData.columns.get(player);
		
		for (int i = 0; i < bc.scores.size(); i++) {
			TableRow row = rows.get(i);	
			// Points cells start at child index player+1, after the title view inflated at index
			// 0.
			TextView tv = (TextView)row.getChildAt(player+1);
			tv.setText(bc.scores.get(i));
		}
		TextView tv = (TextView)bonusRow.getChildAt(player+1);
		tv.setText(bc.bonus);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity; // Keep reference for displaying later
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		activity = null; // prevent leaks
	}

	private void redisplay() {
		TableLayout layout = parentView.findViewById(R.id.table);
		// The table is rebuilt from scratch each time, so old rows and cells are cleared before
		// new ones are added.
		layout.removeAllViews();
		
		rows = new ArrayList<TableRow>();
		// Header rows run from the last player to the first; each name spans i+2 columns and is
		// padded by size-1-i spacer cells. With 3 players: i=2 spans 4 with no spacer, i=1 spans 3
		// with 1 spacer, i=0 spans 2 with 2 spacers, giving 4 columns in every row.
		for (int i = myData.playerNames.size()-1; i >= 0; i--) {
			TableRow row = new TableRow(activity);
			// Falls back to the activity's inflater when none was kept from onCreateView.
			if (inflater == null) {
				inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			TextView tv = (TextView) inflater.inflate(
					R.layout.scores_drawer_playername, null);
			tv.setText(myData.playerNames.get(i));
			tv.setGravity(Gravity.END);
			TableRow.LayoutParams lp = new TableRow.LayoutParams();
			lp.span = i+2;
			lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.onedp);
			tv.setLayoutParams(lp);
			row.addView(tv);
			// Add a spacer cell on the right.
			for(int j=i; j<myData.playerNames.size()-1; j++) {
				inflater.inflate(R.layout.scores_drawer_playername, row);
			}
			layout.addView(row);
		}

		int helpsIndex = 0;
		for (int title : ScoresDrawerFragment.titles1) {
			TableRow row = new TableRow(activity);
			View v = inflater.inflate(R.layout.scores_drawer_title, row);
			TextView tvName = v.findViewById(R.id.name);
			TextView tvHelp = v.findViewById(R.id.help);
			tvName.setText(title);
			tvHelp.setText(helps1[helpsIndex++]);
			for (int i = 0; i < myData.playerNames.size(); i++) {
				inflater.inflate(R.layout.scores_drawer_points, row);
			}
			rows.add(row);
			layout.addView(row);
		}
		// Bonus
		{
			bonusRow = new TableRow(activity);
			View v = inflater.inflate(R.layout.scores_drawer_title, bonusRow);
			TextView tvName = v.findViewById(R.id.name);
			TextView tvHelp = v.findViewById(R.id.help);
			tvName.setText(R.string.prime);
			tvHelp.setText(R.string.score_prime);
			for (int i = 0; i < myData.playerNames.size(); i++) {
				inflater.inflate(R.layout.scores_drawer_points, bonusRow);
			}
			layout.addView(bonusRow);
		}
		
		  helpsIndex = 0;
		for (int title : ScoresDrawerFragment.titles2) {
		    TableRow row = new TableRow(activity);
            View v = inflater.inflate(R.layout.scores_drawer_title, row);
            TextView tvName = v.findViewById(R.id.name);
            TextView tvHelp = v.findViewById(R.id.help);
            tvName.setText(title);
            tvHelp.setText(helps2[helpsIndex++]);
            for (int i = 0; i < myData.playerNames.size(); i++) {
                inflater.inflate(R.layout.scores_drawer_points, row);
            }
            rows.add(row);
            layout.addView(row);
        }
		
		
		
		// re-display the column content
		if (myData != null) {
			for (int i = 0 ; i < myData.playerNames.size(); i++) {
				redisplayColumn(i);
			}
		}		
	}
	
	public void restart() {
		// Keeps the player names but replaces every column and resets the rotation to the first
		// player.
		this.myData = new MyData(myData.playerNames);
		redisplay();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Columns are stored under indexed keys ("mydata.column" + i and the bonus and total
		// variants), which MyData(Bundle) reads back.
		if (myData != null) {
			myData.saveState(outState);
		}
	}

	/**
	 * The BoardColumn class contains score value for a player
	 */
	public class BoardColumn {
		public ArrayList<String> scores = new ArrayList<String>();
		public String bonus;
		public String total;
		
		BoardColumn() {
			// pre-fill the scores array
			for (int i = 0 ; i < 13 ; i++) {
				scores.add("");
			}
		}
	}
	
	public class MyData {
		private ArrayList<String>playerNames;
		/**
		 * Index of the player whose turn comes next when setPoints gets -1.
		 */
		int nextRange;
		private ArrayList<BoardColumn>columns;
		
		MyData(ArrayList<String>playerNames) {
			this.playerNames = playerNames;		
			this.nextRange = 0;
			columns = new ArrayList<BoardColumn>();
			for (int i = 0; i < this.playerNames.size(); i++) {
		    	columns.add(new BoardColumn());
		    }
		}
		
		/**
		 * Rebuilds the columns from the keys written by saveState; with no stored names there are
		 * no columns. Each column's scores list is replaced by the stored list.
		 */
		MyData(Bundle savedInstanceState) {
			nextRange = savedInstanceState.getInt("mydata.nextrange");				
			playerNames = savedInstanceState.getStringArrayList("mydata.playernames");
			columns = new ArrayList<BoardColumn>();
			if (playerNames != null) {
				for (int i = 0; i < playerNames.size(); i++) {
					BoardColumn sc = new BoardColumn();					
					sc.scores = savedInstanceState.getStringArrayList("mydata.column"+i);
					sc.bonus = savedInstanceState.getString("mydata.column.bonus"+i);
					sc.total = savedInstanceState.getString("mydata.column.total"+i);
					columns.add(sc);
				}
			}
		}
	
		void saveState(Bundle b) {
			b.putInt("mydata.nextrange", nextRange);
			b.putStringArrayList("mydata.playernames", playerNames);
			for (int i = 0; i < columns.size(); i++) {					
				b.putStringArrayList("mydata.column"+i, columns.get(i).scores);
				b.putString("mydata.column.bonus"+i, columns.get(i).bonus);
				b.putString("mydata.column.total"+i, columns.get(i).total);
			}			
		}
		
		/**
		 * Returns the current index and advances it, wrapping to 0 at the player count. With 3
		 * players the calls return 0, 1, 2, 0, and so on.
		 */
		int nextRange() {
			int ret = nextRange;
			nextRange++;
			if (nextRange >= playerNames.size()) {
				nextRange = 0;
			}
			return ret;
		}
	}
}

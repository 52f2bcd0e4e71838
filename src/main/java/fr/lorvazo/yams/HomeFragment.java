/*
 * Shows the home screen with play, scores and more buttons, all sent to the hosting activity as a
 * shared click listener. The activity is captured in onAttach, which runs before onCreateView, and
 * the reference is dropped in onDetach.
 */
package fr.lorvazo.yams;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class HomeFragment extends Fragment {
    View.OnClickListener parent;

    public HomeFragment() {
        super();
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        // An activity that is not a click listener leaves parent null after the stack trace is
        // printed, so the buttons get no click handling.
        try {
            parent = (View.OnClickListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        parent = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View homeView = inflater.inflate(R.layout.home, container, false);

        Button playButton = homeView.findViewById(R.id.button_play);
        Button scoresButton = homeView.findViewById(R.id.button_scores);
        Button moreButton = homeView.findViewById(R.id.button_more);
        // All three buttons share one listener.
        playButton.setOnClickListener(parent);
        scoresButton.setOnClickListener(parent);
        moreButton.setOnClickListener(parent);

        return homeView;
    }

}

/*
 * Fills a drawer list with one row per scoring category, each showing a title, a score rule and a
 * help text. The three public string-resource arrays are parallel: entry i of each describes the
 * same category, so they must stay the same length and order. A private adapter inflates a row
 * layout and binds the three strings for each position.
 */
package fr.lorvazo.yams;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class HelpDrawerFragment extends Fragment {
    public HelpDrawerFragment() {
        super();
    }

    public static final int[] help_title = {
            R.string.as,
            R.string.deux_six,
            R.string.prime,
            R.string.brelan,
            R.string.carre,
            R.string.full,
            R.string.petite_suite,
            R.string.grande_suite,
            R.string.yams,
            R.string.chance
    };
    public static final int[] help_score = {
            R.string.score_as,
            R.string.score_deux_six,
            R.string.score_prime,
            R.string.score_brelan,
            R.string.score_carre,
            R.string.score_full,
            R.string.score_petite_suite,
            R.string.score_grande_suite,
            R.string.score_yams,
            R.string.score_chance
    };
    public static final int[] help_text = {
            R.string.help_as,
            R.string.help_deux_six,
            R.string.help_prime,
            R.string.help_brelan,
            R.string.help_carre,
            R.string.help_full,
            R.string.help_petite_suite,
            R.string.help_grande_suite,
            R.string.help_yams,
            R.string.help_chance
    };

    public static HelpDrawerFragment newInstance() {
        return new HelpDrawerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View helpView = inflater.inflate(R.layout.help_drawer, container, false);

        // The adapter takes the hosting activity as its context, so this must run while the
        // fragment is attached.
        ListView list = helpView.findViewById(R.id.list);
        list.setAdapter(new HelpAdapter(getActivity()));

        return helpView;
    }

    private class HelpAdapter extends BaseAdapter {
        Context mContext;
        private LayoutInflater mInflater;

        HelpAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The row count comes from help_title alone, so help_score and help_text need at least
            // as many entries.
            return help_title.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no model object; the position itself serves as both item and id.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // New rows are inflated once and their three TextViews cached in a tag holder;
            // recycled rows reuse that holder instead of searching the views again.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_help_drawer, parent, false);
                holder = new ViewHolder();
                holder.tvTitle = convertView.findViewById(R.id.title);
                holder.tvScore = convertView.findViewById(R.id.score);
                holder.tvText = convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tvTitle.setText(help_title[position]);
            holder.tvScore.setText(help_score[position]);
            holder.tvText.setText(help_text[position]);

            return convertView;
        }

        private class ViewHolder {
            TextView tvTitle;
            TextView tvScore;
            TextView tvText;
        }

    }
}

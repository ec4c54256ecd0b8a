/*
 * Switches rhymeMain's top tabs to the track list. lyricTab gets white text on the dark primary
 * colour, and trackList is shown. introTab gets light-black text on white, and introduceText is
 * hidden. This mirrors ShowTabOneListener exactly.
 */
package app.client.common.listeners.rhyme;

import android.view.View;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.columns.rhyme.rhymeMain;

/**
 * 顶部 Tab：trackTab 点击监听器，显示 trackList 并隐藏 introduceText.
 */
public class ShowTabTwoListener implements View.OnClickListener {

    public final rhymeMain activity;

    public ShowTabTwoListener(rhymeMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The two listeners must stay in step, since each sets only the views the other changed.
        activity.lyricTab.setTextColor(activity.getResources().getColor(R.color.colorWhite));
        activity.lyricTab.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDark));
        activity.trackList.setVisibility(View.VISIBLE);

        activity.introTab.setTextColor(activity.getResources().getColor(R.color.colorLightBlack));
        activity.introTab.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
        // GONE, so the introduction takes no layout space while the list is shown.
        activity.introduceText.setVisibility(View.GONE);
    }
}

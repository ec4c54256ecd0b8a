/*
 * Switches rhymeMain's top tabs to the introduction. introTab gets white text on the dark primary
 * colour, and introduceText is shown. lyricTab gets light-black text on white, and trackList is
 * hidden. ShowTabTwoListener applies the same steps with the roles swapped.
 */
package app.client.common.listeners.rhyme;

import android.view.View;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.columns.rhyme.rhymeMain;

/**
 * 顶部 Tab：introTab 点击监听器，显示 introduceText 并隐藏 trackList.
 */
public class ShowTabOneListener implements View.OnClickListener {

    public final rhymeMain activity;

    public ShowTabOneListener(rhymeMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Colours are looked up from resources on every click, not cached.
        activity.introTab.setTextColor(activity.getResources().getColor(R.color.colorWhite));
        activity.introTab.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDark));
        activity.introduceText.setVisibility(View.VISIBLE);

        activity.lyricTab.setTextColor(activity.getResources().getColor(R.color.colorLightBlack));
        activity.lyricTab.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
        // GONE rather than INVISIBLE, so the hidden list takes no space in the layout.
        activity.trackList.setVisibility(View.GONE);
    }
}

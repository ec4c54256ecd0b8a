package lib.app.common.event;

import android.graphics.Bitmap;

import com.nordetor.mjjqseyytbx.columns.AppMarket;

import lib.core.base.net.DownloadTask;

/**
 * Counts the market's finished screenshot downloads; when the last one is in, the waiting popup
 * closes and the list shows the screenshots.
 */
public class DownLoadTaskEvent implements DownloadTask.OnDoneListener {
    private final AppMarket market;

    public DownLoadTaskEvent(AppMarket market) {
        this.market = market;
    }

    @Override
    public void onDone(Bitmap bitmap) {
        market.itemFinished++;
        if (market.itemFinished >= market.itemCount) {
            if (market.popupWindow != null) {
                market.popupWindow.dismiss();
                market.popupWindow = null;
            }
            market.adapter.notifyDataSetChanged();
        }
    }
}

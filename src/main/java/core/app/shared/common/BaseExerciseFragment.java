package core.app.shared.common;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.nordetor.mjjqseyytbx.MainActivity;

import java.io.File;

import org.json.JSONArray;

/**
 * Base of every page shown in MainActivity's navigation host. A page registers itself as the
 * activity's current page (currentPage) when its view is created; pageName is the tag that
 * MainActivity maps to the page's parent for Up and back, and popupWindow, while it shows, blocks
 * touches and back.
 */
public class BaseExerciseFragment extends Fragment {
    public MainActivity activity;
    public View rootView;
    public String pageName = "";
    public PopupWindow popupWindow;
    /** Set when the page's view is gone, so late callbacks leave it alone. */
    public boolean destroyed;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        destroyed = false;
        activity.currentPage = this;
        activity.refreshBackMenuTitle();
    }

    @Override
    public void onDestroyView() {
        destroyed = true;
        releaseResources();
        super.onDestroyView();
    }

    /**
     * Shows an audio icon (a level list) at rest: playable (level 1) when the file in its tag is
     * there, otherwise off (level 0).
     */
    public void resetAudioIcon(ImageView icon) {
        Object path = icon.getTag();
        icon.setImageLevel(path instanceof String && new File((String) path).isFile() ? 1 : 0);
    }

    /** Stops what the page plays or loads; called when its view is destroyed. */
    public void releaseResources() {
    }

    /** A server reply for this page: funcid, the request's tag, the data and the reply's message. */
    public void onResponse(int funcId, String tag, JSONArray data, String message, byte[] raw) {
    }
}

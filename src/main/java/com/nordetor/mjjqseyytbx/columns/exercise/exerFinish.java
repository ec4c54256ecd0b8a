package com.nordetor.mjjqseyytbx.columns.exercise;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.userdata.BookInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.base.data.model.BookPage;
import core.app.shared.common.BaseExerciseFragment;

/**
 * The quiz's result, as its saved answers give it: how many questions were answered and passed
 * (3 shields or more) and the average score, and one tab per question (its number and score) that
 * opens the question again for review.
 */
public class exerFinish extends BaseExerciseFragment {
    public final BookInfo.UnitInfo state = MainApp.currentBook.currentUnit;

    /** Opens question index for review; the question page then leads back here. */
    public static void showItem(exerFinish page, int index) {
        page.state.m_Exerstate = 1;
        // read-aloud questions are the only question pages of this code base
        if (page.state.m_exerlist.get(index).sortOrder == 8) {
            page.activity.navController.navigate(R.id.id_exertype8, null, null);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "exerFinish";
        return inflater.inflate(R.layout.fragment_exerfinish, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setBarTitles(state._id == -400 ? "错题本" : "同步练习", "测验结果");
        ((TextView) rootView.findViewById(R.id.tvTitle)).setText(state.fullName);
        ArrayList<BookPage> list = state.m_exerlist == null ? new ArrayList<>() : state.m_exerlist;
        GridLayout tabs = rootView.findViewById(R.id.glTabs);
        int answered = 0, passed = 0, scoreSum = 0;
        for (int i = 0; i < list.size(); i++) {
            BookPage page = list.get(i);
            String score = "-";
            int colour = R.color.exerHint;
            if (page.progress >= 0) {
                answered++;
                if (page.progress >= 3) passed++;
                scoreSum += Math.max(page.groupId, 0);
                score = new DecimalFormat("0.0").format(page.groupId / 10.0);
                colour = page.progress >= 3 ? R.color.exerPass : R.color.exerFail;
            }
            Button tab = new Button(activity);
            tab.setText(page.url + "\n" + score);
            tab.setTextColor(ContextCompat.getColor(activity, colour));
            tab.setTag(i);
            tab.setOnClickListener(new ExerFinishTabClickListener(this));
            tabs.addView(tab);
        }
        ((TextView) rootView.findViewById(R.id.tvResult)).setText(String.format(Locale.CHINESE,
                "共%d题，完成%d题，通过%d题，平均得分%.1f。", list.size(), answered, passed,
                list.isEmpty() ? 0 : scoreSum / 10.0 / list.size()));
    }
}

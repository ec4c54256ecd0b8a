/*
 * Reports the user click, then navigates according to the unit's exercise state.
 */
package com.nordetor.mjjqseyytbx.columns.exercise;

import android.view.View;

import com.nordetor.mjjqseyytbx.R;

public final class ExerUnitClickListener implements View.OnClickListener {
    public final exerType7 unitFragment;

    public ExerUnitClickListener(exerType7 vf) {
        unitFragment = vf;
    }

    @Override
    public void onClick(View v) {
        unitFragment.activity.onUserClick();
        // With state 0, a unit whose id is -400 goes to the book screen and any other unit goes to
        // the start screen; any other state goes to the finish screen.
        if (unitFragment.unitInfo.m_Exerstate == 0) {
            if (unitFragment.unitInfo._id == -400) {
                unitFragment.activity.navController.navigate(R.id.id_exerbook);
            } else {
                unitFragment.activity.navController.navigate(R.id.id_exerstart);
            }
        } else {
            unitFragment.activity.navController.navigate(R.id.id_exerfinish);
        }
    }
}

/*
 * Shows the end-of-unit summary for word study: it reads the current unit's read, write and use
 * scores, reveals star images step by step, plays a pass or fail animation, and offers navigation
 * to a chosen word, the unit list, the next favorite unit or home. onViewCreated looks up every
 * star view and then starts StageCountdown, whose ticks each reveal one score threshold with a
 * sound and whose finish reapplies all five thresholds silently. releaseResources sets destroyed
 * and cancels the timer, and onFinish checks that flag. unitInfo and wordList are captured from
 * MainApp.currentBook when the fragment is constructed, not when its view is created.
 */
package com.nordetor.mjjqseyytbx.columns.word;

import app.base.data.model.Book;
import core.app.shared.common.BaseExerciseFragment;
import app.core.ui.PurchaseDialog;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.userdata.BookInfo;
import com.nordetor.mjjqseyytbx.utilitis.GifView;

import java.util.ArrayList;

public class WordFinish extends BaseExerciseFragment {
    /**
     * Read once at construction, so a later change to MainApp.currentBook.currentUnit (as the
     * next-unit button makes) does not change what this instance shows.
     */
    public final BookInfo.UnitInfo unitInfo= MainApp.currentBook.currentUnit;
    public final ArrayList<Book> wordList= unitInfo.m_wordlist;
    /**
     * Star views where image level 1 marks an earned star; stars 1 to 5 of each row match
     * thresholds 30, 50, 60, 80 and 90, and the total row uses three times each threshold.
     */
    public ImageView readStar1,readStar2,readStar3,readStar4,readStar5,writeStar1,writeStar2,writeStar3,writeStar4,writeStar5,useStar1,useStar2,useStar3,useStar4,useStar5,
            totalStar1,totalStar2,totalStar3,totalStar4,totalStar5;
    public Button nextButton,prevButton;
    public StageCountdown countdown;
    /**
     * Counts timer ticks so each tick reveals the next threshold; onViewCreated resets it to 0
     * before starting the timer.
     */
    public int tickCount;
    @Override
    public void releaseResources(){
        // Setting the flag before cancelling makes any finish callback that still arrives return
        // at once.
        destroyed=true;
        if(countdown!=null) countdown.cancel();
    }
    public class StageCountdown extends CountDownTimer {
        public StageCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish() {
            // Applies all five thresholds without sound, so every earned star ends up shown even
            // if fewer than five ticks ran.
            if(destroyed) return;
            if(activity.isFinishing()) return;
            // Views are only assigned in onViewCreated; the first star of each row stands in for
            // its whole row.
            if(readStar1==null || writeStar1==null || useStar1==null || totalStar1==null) return;
            updateStarsAt30(WordFinish.this,false);
            updateStarsAt50(WordFinish.this,false);
            updateStarsAt60(WordFinish.this,false);
            updateStarsAt80(WordFinish.this,false);
            updateStarsAt90(WordFinish.this,false);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            if(activity.isFinishing()) return;
            if(readStar1==null || writeStar1==null || useStar1==null || totalStar1==null) return;
            // Pre-increment makes the first tick 1, the 30 threshold; ticks after the fifth match
            // no case and do nothing.
            switch(++tickCount){
                case 1: updateStarsAt30(WordFinish.this,true);break;
                case 2: updateStarsAt50(WordFinish.this,true);break;
                case 3: updateStarsAt60(WordFinish.this,true);break;
                case 4: updateStarsAt80(WordFinish.this,true);break;
                case 5: updateStarsAt90(WordFinish.this,true);break;
            }
        }
    }
    /**
     * Uses strict comparison: a readscore of 30 earns no star, 31 does. Stars are only ever set to
     * level 1, never cleared, so calling this again on a tick and on finish is harmless. The sound
     * depends on any single score passing, not on the total.
     */
    public static void updateStarsAt30(WordFinish wordfinish,boolean tryPlaySound){
        if(wordfinish.unitInfo.readscore>30) wordfinish.readStar1.setImageLevel(1);
        if(wordfinish.unitInfo.writescore>30) wordfinish.writeStar1.setImageLevel(1);
        if(wordfinish.unitInfo.usescore>30) wordfinish.useStar1.setImageLevel(1);
        if(wordfinish.unitInfo.readscore+ wordfinish.unitInfo.writescore+ wordfinish.unitInfo.usescore>90) wordfinish.totalStar1.setImageLevel(1);
        if(tryPlaySound && (wordfinish.unitInfo.readscore>30 ||wordfinish.unitInfo.writescore>30 ||wordfinish.unitInfo.usescore>30)) wordfinish.activity.playSuccessSound();
    }
    /**
     * Same pattern at 50; the total star needs a sum above 150, e.g. 60+50+45=155 earns it
     * although only the read star is earned.
     */
    public static void updateStarsAt50(WordFinish wordfinish,boolean tryPlaySound){
        if(wordfinish.unitInfo.readscore>50) wordfinish.readStar2.setImageLevel(1);
        if(wordfinish.unitInfo.writescore>50) wordfinish.writeStar2.setImageLevel(1);
        if(wordfinish.unitInfo.usescore>50) wordfinish.useStar2.setImageLevel(1);
        if(wordfinish.unitInfo.readscore+ wordfinish.unitInfo.writescore+ wordfinish.unitInfo.usescore>150) wordfinish.totalStar2.setImageLevel(1);
        if(tryPlaySound && (wordfinish.unitInfo.readscore>50 ||wordfinish.unitInfo.writescore>50 ||wordfinish.unitInfo.usescore>50)) wordfinish.activity.playSuccessSound();
    }
    /**
     * Same pattern at 60; with scores 85, 70 and 60 the read and write stars are earned, use is
     * not since 60 is not above 60, and the total 215 exceeds 180.
     */
    public static void updateStarsAt60(WordFinish wordfinish,boolean tryPlaySound){
        if(wordfinish.unitInfo.readscore>60) wordfinish.readStar3.setImageLevel(1);
        if(wordfinish.unitInfo.writescore>60) wordfinish.writeStar3.setImageLevel(1);
        if(wordfinish.unitInfo.usescore>60) wordfinish.useStar3.setImageLevel(1);
        if(wordfinish.unitInfo.readscore+ wordfinish.unitInfo.writescore+ wordfinish.unitInfo.usescore>180) wordfinish.totalStar3.setImageLevel(1);
        if(tryPlaySound && (wordfinish.unitInfo.readscore>60 ||wordfinish.unitInfo.writescore>60 ||wordfinish.unitInfo.usescore>60)) wordfinish.activity.playSuccessSound();
    }
    /**
     * Same pattern at 80; with scores 85, 70 and 60 only the read star is earned and the total 215
     * does not exceed 240.
     */
    public static void updateStarsAt80(WordFinish wordfinish,boolean tryPlaySound){
        if(wordfinish.unitInfo.readscore>80) wordfinish.readStar4.setImageLevel(1);
        if(wordfinish.unitInfo.writescore>80) wordfinish.writeStar4.setImageLevel(1);
        if(wordfinish.unitInfo.usescore>80) wordfinish.useStar4.setImageLevel(1);
        if(wordfinish.unitInfo.readscore+ wordfinish.unitInfo.writescore+ wordfinish.unitInfo.usescore>240) wordfinish.totalStar4.setImageLevel(1);
        if(tryPlaySound && (wordfinish.unitInfo.readscore>80 ||wordfinish.unitInfo.writescore>80 ||wordfinish.unitInfo.usescore>80)) wordfinish.activity.playSuccessSound();
    }
    /**
     * Same pattern at 90; a total star needs a sum above 270, so at least one score must exceed
     * 90.
     */
    public static void updateStarsAt90(WordFinish wordfinish,boolean tryPlaySound){
        if(wordfinish.unitInfo.readscore>90) wordfinish.readStar5.setImageLevel(1);
        if(wordfinish.unitInfo.writescore>90) wordfinish.writeStar5.setImageLevel(1);
        if(wordfinish.unitInfo.usescore>90) wordfinish.useStar5.setImageLevel(1);
        if(wordfinish.unitInfo.readscore+ wordfinish.unitInfo.writescore+ wordfinish.unitInfo.usescore>270) wordfinish.totalStar5.setImageLevel(1);
        if(tryPlaySound && (wordfinish.unitInfo.readscore>90 ||wordfinish.unitInfo.writescore>90 ||wordfinish.unitInfo.usescore>90)) wordfinish.activity.playSuccessSound();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName="WordFinish";
        View view = inflater.inflate(R.layout.fragment_wordfinish, container, false);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setBarTitles(unitInfo.unitname,"单词学习结束");
        // An index past the end is reset to 0; with an empty list every index ends up 0.
        if(unitInfo.StudyingIndex>=wordList.size()) unitInfo.StudyingIndex=0;//索引越界时从头开始

        TextView tvTitle= rootView.findViewById(R.id.tvTitle);
        TextView tvWorden=rootView.findViewById(R.id.tvWorden);
        prevButton=rootView.findViewById(R.id.btPre);
        nextButton=rootView.findViewById(R.id.btNxt);

        TextView tvRightrate=rootView.findViewById(R.id.tvRightrate);
        TextView tvWrongCount=rootView.findViewById(R.id.tvWrongCount);

        readStar1 = rootView.findViewById(R.id.ivRead1);
        readStar2 = rootView.findViewById(R.id.ivRead2);
        readStar3 = rootView.findViewById(R.id.ivRead3);
        readStar4 = rootView.findViewById(R.id.ivRead4);
        readStar5 = rootView.findViewById(R.id.ivRead5);
        writeStar1 = rootView.findViewById(R.id.ivWrite1);
        writeStar2 = rootView.findViewById(R.id.ivWrite2);
        writeStar3 = rootView.findViewById(R.id.ivWrite3);
        writeStar4 = rootView.findViewById(R.id.ivWrite4);
        writeStar5 = rootView.findViewById(R.id.ivWrite5);
        useStar1 = rootView.findViewById(R.id.ivUse1);
        useStar2 = rootView.findViewById(R.id.ivUse2);
        useStar3 = rootView.findViewById(R.id.ivUse3);
        useStar4 = rootView.findViewById(R.id.ivUse4);
        useStar5 = rootView.findViewById(R.id.ivUse5);
        totalStar1 = rootView.findViewById(R.id.ivTotal1);
        totalStar2 = rootView.findViewById(R.id.ivTotal2);
        totalStar3 = rootView.findViewById(R.id.ivTotal3);
        totalStar4 = rootView.findViewById(R.id.ivTotal4);
        totalStar5 = rootView.findViewById(R.id.ivTotal5);

        GifView gifView= rootView.findViewById(R.id.ivPass);
        // The pass animation uses the same cut as the third total star: a sum above 180, an
        // average above 60.
        gifView.setMovieResource((unitInfo.readscore + unitInfo.writescore +unitInfo.usescore>180)?R.drawable.animate_pass:R.drawable.animate_fail);

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();
                int id_unit=unitInfo._id;
                // A unit whose _id is -100 returns to the word book destination; every other unit
                // returns to the word list.
                activity.navController.navigate((id_unit==-100)?R.id.id_wordbook:R.id.id_wordlist,null,null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        tvTitle.setText(unitInfo.fullName);
        tvWorden.setText("恭喜完成本单元！");
        tvRightrate.setText(unitInfo.wordrightrate);
        tvWrongCount.setText(String.valueOf(unitInfo.wordwrongcount));

        // With 4 favorite units and lastUnitId 3, no next unit exists and the button reads as
        // going home; visibility is only set in the other branch, leaving the layout's setting
        // here.
        if(MainApp.currentBook.favoriteUnits==null || (MainApp.currentBook.lastUnitId>=MainApp.currentBook.favoriteUnits.size()-1))
            nextButton.setText("返回首页");
        else {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText("下一单元");
        }
        prevButton.setVisibility(View.VISIBLE);
        prevButton.setText("选择单元");
        NavigationClickListener l= new NavigationClickListener();
        prevButton.setOnClickListener(l);
        nextButton.setOnClickListener(l);

        tickCount=0;
        // Runs 4200 ms with an 800 ms interval, enough time for the five reveal ticks before
        // onFinish.
        countdown=new StageCountdown(1000*4+200,800);
        countdown.start();
    }
    public class MenuClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            // Menu item ids are the word index plus one and orders are the index, titled by each
            // entry's publisher field.
            if(wordList==null) return;
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, view);
            Menu menu = popupMenu.getMenu();

            int count=wordList.size();
            for(int i = 0; i< count; i++){
                Book book=wordList.get(i);
                menu.add(0, i+1,i,book.publisher);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                @Override
                public boolean onMenuItemClick(MenuItem choice) {
                    activity.playClickSound();
                    int id=choice.getItemId();
                    // Undoes the offset of one so the chosen entry's index is stored before the
                    // word main screen opens.
                    unitInfo.StudyingIndex =id-1;//暂时记录学习索引
                    activity.navController.navigate(R.id.id_wordmain,null,null);
                    return true;
                }
            });
            popupMenu.show();
        }
    }
    public class NavigationClickListener implements  View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Matches by view identity, since one listener serves both buttons.
            if(v==prevButton){
                activity.playClickSound();
                activity.navController.navigate(prevButton.getText().equals("返回首页")?R.id.id_home:R.id.id_wordunit, null, null);
            }else if(v==nextButton){
                // Picks the action by the text onViewCreated set; the next line rechecks the same
                // bounds because the favorites can change after the text was set.
                if(nextButton.getText().equals("下一单元")){
                    BookInfo book=MainApp.currentBook;
                    if(book.favoriteUnits==null || book.lastUnitId>=book.favoriteUnits.size()-1) return;//没有下一个单元了
                    // This local shadows the field and names the next favorite unit, at lastUnitId
                    // plus one.
                    BookInfo.UnitInfo unitInfo= MainApp.currentBook.favoriteUnits.get(book.lastUnitId+1);//查找下一个收藏单元
                    if(unitInfo==null) return;
                    // A userType of zero or below shows the purchase dialog and leaves lastUnitId
                    // and currentUnit unchanged.
                    if(unitInfo.userType<=0){
                        PurchaseDialog purchaseDialog= new PurchaseDialog(activity);
                        purchaseDialog.show();
                        return;
                    }
                    activity.playClickSound();
                    // The book's position and current unit are updated before navigating so the
                    // word list screen opens on the new unit.
                    book.lastUnitId++;
                    book.currentUnit=unitInfo;
                    activity.navController.navigate(R.id.id_wordlist, null, null);
                }else if(nextButton.getText().equals("返回首页")){
                    // Going home from this button plays no click sound, unlike the other paths.
                    activity.navController.navigate(R.id.id_home, null, null);
                }
            }
        }
    }
}

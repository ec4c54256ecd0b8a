/*
 * Holds the in-memory state of one textbook: its title, content counts, user settings, its list of
 * units and four built-in pseudo-units. The pseudo-units are named WordBook, FavoriteSong,
 * FindSong and ExercisesBook, and the constructor creates them with fixed negative ids. UnitInfo
 * carries one unit's flags, scores and content lists, which start null and are filled elsewhere;
 * clearData releases some of them. saveCurBook persists only the current book id, and finalize
 * empties the units and the pseudo-units when the object is garbage-collected.
 */
package com.nordetor.mjjqseyytbx.userdata;

import app.base.data.model.BookPage;
import app.base.data.model.PageRecord;
import app.base.data.model.TextItem;
import app.base.data.model.Rating;
import app.base.data.model.Chapter;
import app.base.data.model.Book;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.nordetor.mjjqseyytbx.columns.Dictionary;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BookInfo {
    public int bookId = 0;
    /**
     * Placeholder prompt text that stays until other code assigns a real title and subtitle;
     * bookId stays 0 and isLoaded stays false until then as well.
     */
    public String bookTitle = "请点击选择您的课本";
    public String bookSubtitle = "您尚未选择课本";

    public int totalPages = 0;
    public int textbookCount = 0;
    public int exerciseCount = 0;
    public int lastPage = 0;
    public int phoneticCount = 0;
    public int pinduCount = 0;
    public int wordvideoCount = 0;
    public int huibenCount = 0;
    public int remainCount = 0;
    public int rhymeCount = 0;
    public int patternCount = 0;
    public int wordCount = 0;
    public int textCount = 0;
    public int letterCount = 0;
    public int bookType, measureInterval, weChatEnable;
    /**
     * Defaults to 3 when nothing else sets it.
     */
    public int dailyGoal = 3;
    public String bookCode = "";
    public boolean isLoaded = false;


    /**
     * One unit of a book; most counters start at 0 and every content list starts null, so readers
     * must null-check a list before using it.
     */
    public static class UnitInfo {
        public int _id = 0;
        public int _index;
        public String unitname = "";
        public String unittitle = "";
        public String namecn = "";
        public String unittext = "";
        public String photo = "";
        public String photourl = "";
        public int wordcount = 0;
        public int videocount = 0;
        public String firstclassname = "";
        public int freecount = 0;// 免费数
        /**
         * Both page bounds start at -1, below any real page number, until the unit's page range is
         * assigned.
         */
        public int page_start = -1;
        public int page_end = -1;
        public int hassection = 0; //是否有分组
        public int is_word = 0;
        public int is_word2 = 0;
        public int is_text = 0;
        public int is_exercise = 0;
        public int is_diandu = 0;
        public int is_diandu2 = 0;
        public int is_pz = 0;
        public int is_notes = 0;
        public int is_lesson = 0;
        public int is_video = 0;
        public int is_hb = 0;
        public int is_song = 0;
        public int is_pattern = 0;
        public int unittype = 0;
        public int donecount = 0;
        public int readscore = 0;//分数
        public int writescore = 0;//分数
        public int usescore = 0;//分数
        public int level1word = 0;
        public int level2word = 0;
        public int level3word = 0;
        public String fullName = "";
        public int userType = 0;
        public boolean ischecked;
        public ArrayList<PageRecord> m_dtwordlist = null; //单词
        public ArrayList<BookPage> m_exerlist = null;
        public ArrayList<SectionData> m_sectionlist = null;//记录课文分组
        public ArrayList<Book> m_wordlist = null; //单词
        public ArrayList<Chapter> m_patternlist = null; //句型课
        public ArrayList<Rating> m_dttextlist = null;
        public ArrayList<TextItem> m_textlist = null;  //课文
        public SectionData m_cursection; // 当前分组
        public ArrayList<HashMap<String, Object>> m_songlist = null;
        public int m_exerCount;
        public int m_wordtype = 0;
        public ArrayList<HashMap<String, Object>> m_videolist = null;
        public ArrayList<HashMap<String, Object>> m_classlist = null; //class
        public ArrayList<HashMap<String, Object>> m_noteslist = null; //笔记
        public int StudyingPage = 1;
        public int StudyingIndex = -1;
        public int m_Exerstate = 0;
        public int m_questionCount = 0;
        public Date m_ExerStarttime;
        /**
         * The rates are kept as preformatted percentage strings, starting at "0.0%", not as
         * numbers, so arithmetic on them needs parsing first.
         */
        public String wordrightrate = "0.0%";
        public int wordwrongcount = 0;
        public int exerlastscore = -1;
        public String exerrightrate = "0.0%";
        public boolean dataupdated = false;


        /**
         * Releases only the video, word and section lists, nulling each after clearing it; the
         * other lists keep their contents. A second call is harmless because each list is
         * null-checked first.
         */
        public void clearData() {
            if (m_videolist != null) {
                m_videolist.clear();
                m_videolist.trimToSize();
            }
            m_videolist = null;

            if (m_wordlist != null) {
                m_wordlist.clear();
                m_wordlist.trimToSize();
            }
            m_wordlist = null;

            if (m_sectionlist != null) {
                m_sectionlist.clear();
                m_sectionlist.trimToSize();
            }
            m_sectionlist = null;
        }
    }

    /**
     * Null until assigned; finalize checks for null before walking it.
     */
    public ArrayList<UnitInfo> units;
    public int version;
    public UnitInfo currentUnit;
    public int lastUnitId = -1;
    public int progress;
    public int scrollPosition;

    public int unitCount;

    public boolean autoPlay = true;
    public boolean soundOn = true;
    public boolean showHint = true;

    public int maxScore;
    public int sortOrder;
    /**
     * These pseudo-units are created in the constructor, so they are non-null from the start,
     * unlike units and favoriteUnits.
     */
    public UnitInfo wordBook;
    public UnitInfo favoriteBook;
    public UnitInfo findSongBook;
    public UnitInfo exerciseBook;
    public boolean enabled;

    public Dictionary.DictionaryInfo dictionaryInfo = null;
    public int reviewCount;
    public ArrayList<UnitInfo> favoriteUnits = null;
    public int exerciseTotal;


    /**
     * Builds the four pseudo-units with ids -100, -200, -300 and -400 and userType codes 103 to
     * 106 in the same order. Only FindSong gets freecount 1; the others keep the default of 0.
     */
    public BookInfo() {
        wordBook = new UnitInfo();
        wordBook._id = -100;
        wordBook.unitname = "WordBook";
        wordBook.namecn = "单词本";
        wordBook.fullName = "单词本";
        wordBook.userType = 103;

        favoriteBook = new UnitInfo();
        favoriteBook._id = -200;
        favoriteBook.unitname = "FavoriteSong";
        favoriteBook.namecn = "收藏夹";
        favoriteBook.fullName = "收藏夹";
        favoriteBook.userType = 104;

        findSongBook = new UnitInfo();
        findSongBook._id = -300;
        findSongBook.unitname = "FindSong";
        findSongBook.namecn = "查找歌曲";
        findSongBook.fullName = "查找歌曲";
        findSongBook.userType = 105;
        findSongBook.freecount = 1;

        exerciseBook = new UnitInfo();
        exerciseBook._id = -400;
        exerciseBook.unitname = "ExercisesBook";
        exerciseBook.namecn = "错题本";
        exerciseBook.fullName = "错题本";
        exerciseBook.userType = 106;


        enabled = false;

    }
    /**
     * Stores the id under "CurBook" in the private "YSMJFiles" preferences; commit writes
     * synchronously and blocks until the write finishes, which is what the lint suppression
     * allows.
     */
    @SuppressLint("ApplySharedPref")
    public static void saveCurBook(Context context,int bookid) {
        // The application context is used so the preferences don't depend on the caller's
        // lifetime.
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor sped = sp.edit();
        sped.putInt("CurBook", bookid);
        sped.commit();
    }

    /**
     * Runs when the object is collected: each unit's lists are released first, then the units list
     * itself is emptied and dropped.
     */
    @Override
    public void finalize() {
        if (units != null) {
            for (UnitInfo uf : units) {
                uf.clearData();
            }
            units.clear();
            units = null;
        }
        // No null checks here, because the constructor always creates these four objects.
        wordBook.clearData();
        favoriteBook.clearData();
        findSongBook.clearData();
        exerciseBook.clearData();
    }

}

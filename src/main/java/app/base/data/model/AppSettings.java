/*
 * Holds app-wide settings as public mutable fields, plus a nested entry type for cached key/value
 * items. Only the user ID is persisted here, under key "UserID" in a private SharedPreferences
 * file, and only when it is non-zero and differs from the current field.
 */
package app.base.data.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppSettings {

    /**
     * Static slot for a shared settings object; nothing in this class assigns it.
     */
    public static AppSettings instance;

    // 用户ID
    public int userId = 0;

    public boolean soundEnabled = true;

    public boolean letterSound = false;

    public boolean autoNext = true;

    public String lastVersion;

    public int fontSizeSetting;

    public int autoNextInterval = 0;

    public int autoNextRepeat = 1;

    public int refreshInterval;

    public int sortType = 0;

    public ArrayList<CacheEntry> adEntries;

    public String sessionKey;

    public boolean loggedIn;

    public String nickName;

    public String avatarUrl;

    /**
     * extraParams starts as an empty map, while adEntries starts null.
     */
    public Map<String, String> extraParams = new HashMap<>();

    public static class CacheEntry {
        public String key;
        public String value;
        public int kind;
        public int clickAction;
    }

    /**
     * 保存用户ID（为 0 或未变化时不写入）
     */
    public void saveUserId(Context context, int id) {
        // Zero never overwrites a stored ID, and an unchanged ID skips the write: with userId 7,
        // saving 7 returns here, while saving 9 stores 9.
        if (id == 0) return;
        if (this.userId == id) return;
        this.userId = id;
        // The application context is used, so the preferences file lookup does not depend on which
        // component called this.
        SharedPreferences userInfo = context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor userinfoEditor = userInfo.edit();
        userinfoEditor.putInt("UserID", id);
        // apply() writes in the background, so the field already holds the new ID before the file
        // is updated.
        userinfoEditor.apply();
    }

    @Override
    public void finalize() {
    }
}

/*
 * Serves as a base activity that gathers shared behaviour: runtime permission requests with
 * explanation dialogs, short feedback sounds, back-key handling and parsing of API replies.
 * requestPermission stores the caller's callback in a static field and the number of permissions
 * asked for, and the EasyPermissions callbacks read both later to report the outcome, so a newer
 * request replaces the callback of an older one. onCreate registers the activity in
 * MainApp.activityStack and prepares five MediaPlayers from files under MainApp.filesDir, and
 * onDestroy unregisters it and releases them. onRequestResult turns a JSON array reply into a call
 * to the onDataLoaded hook that subclasses override.
 */
package com.nordetor.mjjqseyytbx.utilitis;

import core.app.shared.common.ApiRequest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.navigation.NavController;

import com.nordetor.mjjqseyytbx.MainActivity;
import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;
import pub.devrel.easypermissions.helper.PermissionHelper;

public abstract class BaseActivity extends AppCompatActivity implements ApiRequest.Callback, EasyPermissions.PermissionCallbacks {
    public interface PermissionCallback {
        //权限的回调方法，（grantResults为0表示获得权限，否则为未授权）
        void onResult(int requestCode,int[] grantResults);
    }
    public NavController navController;

    public core.app.shared.common.BaseExerciseFragment currentPage;
    /**
     * Counts back presses on the home page of MainActivity; onCreate sets it to 0 and onKeyDown
     * steps it through 0, 1 and 2 before resetting it.
     */
    public int backPressCount;

    /**
     * Static, so one callback is shared by all instances; each requestPermission call overwrites
     * it and onDestroy sets it to null, after which results are dropped.
     */
    public static PermissionCallback permissionCallback;
    /**
     * Number of permissions in the latest request; onPermissionsGranted reports success only once
     * the granted list reaches this size.
     */
    public int permissionCount;
    /**
     * Explanation text for the dialogs; set from the first missing permission when it is
     * RECORD_AUDIO or REQUEST_INSTALL_PACKAGES, otherwise kept from an earlier request, and
     * cleared when everything is already held.
     */
    public String rationale;

    //申请运行时权限，permissions为某个权限的AndroidManifest名称，例如Manifest.permission.INTERNET
    public void requestPermission(final int requestCode, final PermissionCallback callback, final String... permissions) {
        // The outcome reaches callback as {0} for granted or an empty array for refused. Example:
        // asking for RECORD_AUDIO and CAMERA with only CAMERA missing stops the loop at CAMERA and
        // leaves rationale as it was.
        permissionCallback = callback;
        permissionCount = permissions.length;
        boolean granted = true;
        // Stops at the first permission not yet held, so rationale describes only that one.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                if (permission.contains("RECORD_AUDIO")) {
                    rationale = "系统需要麦克风权限，才能完成录音功能。\r\n麦克风权限用于录制、回放您的语音，并为您的语音进行测评。";
                } else if (permission.contains("REQUEST_INSTALL_PACKAGES")) {
                    rationale = "系统需要安装权限，才能自动下载安装软件更新包。您也可以在应用市场自行下载更新本APP。";
                }
                break;
            }
        }
        // With every permission already held, the callback fires at once with {0} and no dialog is
        // shown.
        if (granted) {
            rationale = "";
            if(permissionCallback != null) {
                permissionCallback.onResult(requestCode, new int[]{0});
            }
            return;
        }
        // With MainApp.autoNextInterval set, a first-time request gets a custom explanation dialog
        // before the system prompt; otherwise the request goes straight to EasyPermissions.
        if (MainApp.autoNextInterval) {
            String deniedPermission = "";
            for (String permission : permissions) {   //找出曾被拒绝但未被永久拒绝的权限
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    deniedPermission = permission;
                    break;
                }
            }
            // A permission that was refused before already gets the EasyPermissions rationale
            // dialog, so the custom one is skipped.
            if (!TextUtils.isEmpty(deniedPermission)) {
                EasyPermissions.requestPermissions(
                        new PermissionRequest.Builder(BaseActivity.this, requestCode, permissions)
                                .setRationale(rationale)
                                .setPositiveButtonText("去授权")
                                .setNegativeButtonText("取消")
                                .build());
            } else {
                //先弹出说明，用户同意后再申请权限
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(rationale);
                builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Accepting hands off to EasyPermissions; the result later arrives in
                        // onPermissionsGranted or onPermissionsDenied.
                        EasyPermissions.requestPermissions(
                                new PermissionRequest.Builder(BaseActivity.this, requestCode, permissions)
                                        .setRationale(rationale)
                                        .setPositiveButtonText("去授权")
                                        .setNegativeButtonText("取消")
                                        .build());
                        // Dismisses through the dialog field, which holds the dialog created
                        // below.
                        BaseActivity.this.dialog.dismiss();
                    }
                });
                builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(permissionCallback != null) {
                            // Refusing the explanation reports failure right away with an empty
                            // array, and the system is never asked.
                            permissionCallback.onResult(requestCode, new int[0]);
                        }
                        BaseActivity.this.dialog.dismiss();
                    }
                });
                // 创建并显示弹窗
                dialog = builder.create();
                dialog.show();
            }
        } else {
            EasyPermissions.requestPermissions(
                    new PermissionRequest.Builder(BaseActivity.this, requestCode, permissions)
                            .setRationale(rationale)
                            .setPositiveButtonText("去授权")
                            .setNegativeButtonText("取消")
                            .build());
        }
    }
    //实现授权回调方法
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        //这里是权限获取成功的回调
        if(perms.size() >= permissionCount && permissionCallback != null) {
            // perms holds only the granted permissions, so after a partial grant its size stays
            // below permissionCount and nothing is reported here.
            permissionCallback.onResult(requestCode, new int[]{0});
        }
    }
    /**
     * Explanation dialog built in requestPermission, kept in a field so its button handlers can
     * dismiss it.
     */
    public AlertDialog dialog;
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        //权限获取失败的回调，若权限获取失败先检查未获取的权限是否带有“点击后不在询问”，如果带有请提示用户打开权限设置界面
        for(int i=0; i<perms.size(); i++) {
            String permission = perms.get(i);
            // A refused install permission reports failure at once and skips the settings dialog,
            // but only when a callback is set; without one the loop goes on.
            if (permission.contains("REQUEST_INSTALL_PACKAGES")) {
                if(permissionCallback != null) {
                    permissionCallback.onResult(requestCode, new int[0]);
                    return;
                }
            }
        }
        // Permanently denied means the system will no longer prompt; the helper checks this for
        // each refused permission.
        PermissionHelper<? extends Activity> permissionHelper = PermissionHelper.newInstance(BaseActivity.this);
        boolean isPermissionPermanentlyDenied = false;
        for (String permission : perms) {
            if (permissionHelper.permissionPermanentlyDenied(permission)) {
                isPermissionPermanentlyDenied = true;
                break;
            }
        }
        // A permission denied for good also offers the settings; either way the caller is told.
        if(isPermissionPermanentlyDenied) {
            // Builds the settings message on top of the stored rationale from the latest request.
            String message = rationale+"\r\n您已拒绝此权限 , 需要手动前往设置界面为应用进行授权。";
            AppSettingsDialog.Builder builder = new AppSettingsDialog.Builder(this);
            builder.setRationale(message);
            builder.setTitle("需要手动设置权限");
            builder.setPositiveButton("前往设置界面");
            builder.setNegativeButton("不使用该功能");
            builder.build().show();
        }
        // Failure is reported whether or not the settings dialog was shown.
        if(permissionCallback != null) {
            permissionCallback.onResult(requestCode, new int[0]);
        }
    }
    /**
     * Each player is prepared once in onCreate and replayed from the start by the play methods;
     * onDestroy releases and nulls them, which the null checks in those methods depend on.
     */
    public MediaPlayer clickSound;
    public MediaPlayer wrongSound;
    public MediaPlayer rightSound;
    public MediaPlayer successSound;
    public MediaPlayer failSound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keyed by class name, so a second instance of the same activity class replaces the entry
        // of the first.
        MainApp.activityStack.put(getClass().getName(), this);
        backPressCount = 0;
        clickSound = new MediaPlayer();
        // On a playback error the player is reset and reloaded from the same file; returning false
        // lets MediaPlayer go on to its completion listener.
        clickSound.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.filesDir + "/click.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        wrongSound = new MediaPlayer();
        wrongSound.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.filesDir + "/wrong.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        rightSound = new MediaPlayer();
        rightSound.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.filesDir + "/right.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        successSound = new MediaPlayer();
        successSound.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.filesDir + "/sucess.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        failSound = new MediaPlayer();
        failSound.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.filesDir + "/fail.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        // One try block covers all five files, so an IOException on one leaves the players after
        // it unprepared. The wrong and fail sounds get volume 0.1, the others 0.3.
        try {
            clickSound.setDataSource(MainApp.filesDir + "/click.mp3");
            clickSound.prepare();
            clickSound.setVolume(0.3f, 0.3f);
            wrongSound.setDataSource(MainApp.filesDir + "/wrong.mp3");
            wrongSound.prepare();
            wrongSound.setVolume(0.1f, 0.1f);
            rightSound.setDataSource(MainApp.filesDir + "/right.mp3");
            rightSound.prepare();
            rightSound.setVolume(0.3f, 0.3f);
            successSound.setDataSource(MainApp.filesDir + "/sucess.mp3");
            successSound.prepare();
            successSound.setVolume(0.3f, 0.3f);
            failSound.setDataSource(MainApp.filesDir + "/fail.mp3");
            failSound.prepare();
            failSound.setVolume(0.1f, 0.1f);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // values().remove drops the first entry that maps to this instance, whatever its key.
        MainApp.activityStack.values().remove(this);
        finish();
        // Clears the static callback even when another activity set it.
        permissionCallback = null;
        super.onDestroy();
        if (null != clickSound) {
            // Each player is stopped if playing, released and set to null, so later play calls do
            // nothing.
            if(clickSound.isPlaying())
                clickSound.stop();
            clickSound.release();
            clickSound = null;
        }
        if (null != wrongSound) {
            if(wrongSound.isPlaying())
                wrongSound.stop();
            wrongSound.release();
            wrongSound = null;
        }
        if (null != rightSound) {
            if(rightSound.isPlaying())
                rightSound.stop();
            rightSound.release();
            rightSound = null;
        }
        if (null != successSound) {
            if(successSound.isPlaying())
                successSound.stop();
            successSound.release();
            successSound = null;
        }
        if (null != failSound) {
            if(failSound.isPlaying())
                failSound.stop();
            failSound.release();
            failSound = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only MainActivity gets page-aware handling; any other activity closes on the back
            // key.
            if (getClass().getName().equals("com.nordetor.mjjqseyytbx.MainActivity")) {
                MainActivity mainActivity = (MainActivity) this;
                // While the current page's popup is showing, the key is consumed and nothing else
                // happens.
                if(mainActivity.currentPage.popupWindow != null) {
                    if(mainActivity.currentPage.popupWindow.isShowing()) {
                        return true;
                    }
                }
                playClickSound();
                // backPressCount changes only on the home page, so presses on other pages neither
                // add to it nor reset it.
                if ("HOME".equals(mainActivity.currentPage.pageName)) {
                    //首页连续按返回键：第二次给出提示，第三次退出
                    if(backPressCount == 0) {
                        backPressCount++;
                    } else if(backPressCount == 1) {
                        Toast.makeText(this, "再按一次返回键将退出程序。", Toast.LENGTH_LONG).show();
                        backPressCount++;
                    } else if(backPressCount == 2) {
                        mainActivity.showExitDialog();
                        backPressCount = 0;
                    }
                    return false;
                }
                // On any other page the back key navigates up, and its result tells whether the
                // key was handled.
                return mainActivity.onSupportNavigateUp();
            } else {
                // Removes itself from the registry before finishing, as onDestroy does again
                // later.
                MainApp.activityStack.values().remove(this);
                finish();
                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    public void playClickSound() {
        // Silent when sound is off in the user settings or after onDestroy released the player;
        // seekTo(0) restarts a sound that is still playing.
        if(clickSound!=null && MainApp.userSettings.soundEnabled) {
            clickSound.seekTo(0);
            clickSound.start();
        }
    }
    /**
     * Same guard and restart as playClickSound, for the wrong-answer sound.
     */
    public void playWrongSound() {
        if(wrongSound!=null && MainApp.userSettings.soundEnabled) {
            wrongSound.seekTo(0);
            wrongSound.start();
        }
    }
    /**
     * Same guard and restart as playClickSound, for the right-answer sound.
     */
    public void playRightSound() {
        if(rightSound!=null && MainApp.userSettings.soundEnabled) {
            rightSound.seekTo(0);
            rightSound.start();
        }
    }
    /**
     * Same guard and restart as playClickSound, for the success sound.
     */
    public void playSuccessSound() {
        if(successSound!=null && MainApp.userSettings.soundEnabled) {
            successSound.seekTo(0);
            successSound.start();
        }
    }



    /**
     * Left empty, as are onError2 and onEvent below; subclasses override the ones they need.
     */
    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onRequestResult(ApiRequest request, ApiRequest.Response response) {
        // Expected reply: a JSON array [errno, msg, funcid, tag, data]. For example,
        // [0,"ok",2,"",[a,b]] leads to onDataLoaded(2, "", [a,b], message, null).
        if (TextUtils.isEmpty(response.data)) {
            // Null or empty data stops here with a toast, before any parsing.
            Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
            return;
        }
        JSONArray result;
        try {
            // A reply equal to this literal string is not JSON, so it is checked before parsing.
            if(response.data.equals("wxappid error")) {
                Toast.makeText(this, "暂时无法使用微信，请尝试其他方式。", Toast.LENGTH_LONG).show();
                return;
            }
            result = new JSONArray(response.data);
        } catch (JSONException e) {
            Toast.makeText(this, "解析数据错误。", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }
        // Any nonzero errno stops with a toast of msg, including -1 when the first element is
        // missing or not a number; for example ["x"] gives errno -1 and an empty msg.
        int errno = result.optInt(0, -1);   //-1为非API数据格式
        String msg = result.optString(1, "");
        if(errno != 0) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        // funcid falls back to 0 and tag to an empty string when absent.
        int funcId = result.optInt(2, 0);
        String tag = result.optString(3, "");
        // The request's message is passed as the message argument. When it is empty, the server's msg
        // is used in its place.
        if(response.message.equals("")) response.message = msg;
        // optJSONArray gives null when the fifth element is missing or is not an array, so
        // onDataLoaded must accept null data.
        onDataLoaded(funcId, tag, result.optJSONArray(4), response.message, null);
    }

    @Override
    public void onError2(String error) {

    }

    @Override
    public void onEvent(String property, int code, int id) {

    }

    /**
     * Hook for subclasses, empty by default. From onRequestResult the first argument is the funcid,
     * not an error code, and rawdata is always null.
     */
    public void onDataLoaded(int funcId, String tag, JSONArray data, String message, byte[] rawdata) {
    }
    // 将权限申请结果交给 EasyPermissions 处理
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The super call runs first, then EasyPermissions routes the result to
        // onPermissionsGranted or onPermissionsDenied of this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, BaseActivity.this);
    }
}

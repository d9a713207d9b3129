/*
 * Stores the player's last song position and play/pause state, the user id and two flags in one
 * private SharedPreferences file named by PrefKey.LOGIN_FILE_NAME. Each save opens a fresh editor
 * and commits it with apply, so readers in this process see the new values at once while the disk
 * write happens in the background.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.constants.PrefKey;

public class SessionPrefs {
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public SessionPrefs(Context context) {
        preferences = context.getSharedPreferences(PrefKey.LOGIN_FILE_NAME.getValue(), Context.MODE_PRIVATE);
    }

    public int getSongPlayPause() {
        // Returns -1 when no state has been saved yet; getSongPosition uses the same default.
        return preferences.getInt(PrefKey.SHARED_SONG_PLAY_PAUSE.getValue(), -1);
    }

    public void saveSongState(int position, int playPause) {
        editor = preferences.edit();
        editor.putInt(PrefKey.SHARED_SONG_POSITION.getValue(), position);
        editor.putInt(PrefKey.SHARED_SONG_PLAY_PAUSE.getValue(), playPause);
        editor.apply();
    }

    public void saveUserId(String userId) {
        editor = preferences.edit();
        editor.putString(PrefKey.SHARED_USER_ID.getValue(), userId);
        editor.putBoolean(PrefKey.SHARED_FIRST_TIME.getValue(), true);
        editor.apply();
    }

    /**
     * Plays are recorded only once the device is registered, which saveUserId marks.
     */
    public boolean isTrackingDisabled() {
        return !preferences.getBoolean(PrefKey.SHARED_FIRST_TIME.getValue(), false);
    }

    public int getSongPosition() {
        return preferences.getInt(PrefKey.SHARED_SONG_POSITION.getValue(), -1);
    }

    public String getUserId() {
        return preferences.getString(PrefKey.SHARED_USER_ID.getValue(), null);
    }

    public boolean isMantraFirstTime() {
        // Uses a literal key outside PrefKey; reads false until markMantraFirstTime has run once.
        return preferences.getBoolean("TC_MANTRA_FIRST", false);
    }

    public void markMantraFirstTime() {
        editor = preferences.edit();
        editor.putBoolean("TC_MANTRA_FIRST", true);
        editor.apply();
    }

}

/*
 * Names the SharedPreferences keys; LOGIN_FILE_NAME holds the name of the preferences file itself,
 * and the other constants are keys stored inside that file.
 */
package app.constants;

public enum PrefKey {
    SHARED_SONG_PLAY_PAUSE("SHARED_SONG_PLAY_PAUSE"),
    SHARED_SONG_POSITION("SHARED_SONG_POSITION"),

    SHARED_FIRST_TIME("SHARED_FIRST_TIME"),
    SHARED_USER_ID("SHARED_USER_ID"),
    LOGIN_FILE_NAME("Shared_techcruzers_musicplayer_mantra");
    String value;
    PrefKey(String Value) {
        this.value = Value;
    }

    public String getValue() {
        return value;
    }
}

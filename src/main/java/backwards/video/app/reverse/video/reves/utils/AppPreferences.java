/*
 * Reads and writes a single integer counter in the app's private shared preferences file. One
 * editor is created in the constructor and reused for every write.
 */
package backwards.video.app.reverse.video.reves.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    public static final String KEY_PREFS_INTERSTITIAL_COUNT = "key_interstitial_count";
    private static final String APP_SHARED_PREFS = "backwards.video.app.reverse.video.reves";
    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor editor;

    public AppPreferences(Context context) {
        this.sharedPrefs =
                context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        this.editor = sharedPrefs.edit();
    }

    public int getInterstitialCount() {
        // Returns 0 until a value has been written.
        return sharedPrefs.getInt(KEY_PREFS_INTERSTITIAL_COUNT, 0);
    }

    public void setInterstitialCount(int val) {
        editor.putInt(KEY_PREFS_INTERSTITIAL_COUNT, val);
        // commit writes on the calling thread before returning, so a later read sees the new
        // value.
        editor.commit();
    }

}

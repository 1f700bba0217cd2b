/*
 * Wraps androidx ProfileInstaller: writeProfile hands it a context, an executor and a callback.
 * defaultCallback logs each diagnostic and result code at debug level.
 */
package profile;

import android.content.Context;
import android.util.Log;

import androidx.profileinstaller.ProfileInstaller;

import java.util.concurrent.Executor;

/** Writes the app's baseline profile through androidx's profile installer. */
public final class ProfileWriter {
    private ProfileWriter() {}

    /** Logs each diagnostic and the result under the tag "ProfileInstaller". */
    public static final ProfileInstaller.DiagnosticsCallback defaultCallback = new ProfileInstaller.DiagnosticsCallback() {
        // Only the numeric code reaches the log; the data object is never printed.
        @Override public void onDiagnosticReceived(int code, Object data) {
            Log.d("ProfileInstaller", "diagnostic " + code);
        }

        @Override public void onResultReceived(int code, Object data) {
            Log.d("ProfileInstaller", "result " + code);
        }
    };

    /** The installer decides itself whether a profile is due; force asks for no more than that. */
    public static void writeProfile(Context ctx, Executor executor, ProfileInstaller.DiagnosticsCallback callback, boolean force) {
        ProfileInstaller.writeProfile(ctx, executor, callback);
    }
}

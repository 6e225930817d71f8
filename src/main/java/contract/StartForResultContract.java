/*
 * The caller's Intent is passed through unchanged and the raw result code and data are wrapped,
 * with isOk as a null-safe test for success.
 */
package contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContract;

/** Starts the given Intent and hands back its result code and data (like StartActivityForResult). */
public class StartForResultContract extends ActivityResultContract<Intent, ActivityResult> {

    @Override
    public Intent createIntent(Context context, Intent input) {
        return input;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }

    /**
     * A null result counts as not OK instead of throwing.
     */
    public static boolean isOk(ActivityResult result) {
        return result != null && result.getResultCode() == Activity.RESULT_OK;
    }
}

package base;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.AppCompatActivity;

import result.ResultLauncher;

/**
 * Base of the app's screens. registerForResult registers an Activity Result launcher; it must be
 * called before the activity is started (in the constructor or onCreate).
 */
public class BaseActivity extends AppCompatActivity {

    public <I, O> ResultLauncher registerForResult(ActivityResultCallback<O> callback, ActivityResultContract<I, O> contract) {
        return new ResultLauncher(registerForActivityResult(contract, callback));
    }
}

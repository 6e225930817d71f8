package activity;

/** The same base screen under the name PerAppActivity uses; see base.BaseActivity. */
public class BaseActivity extends base.BaseActivity {
}

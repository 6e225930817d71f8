package com.velnerix.parsvpnpublic;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import base.BaseActivity;

import helpers.ContextUtils;

/**
 * Login screen. The stored username is prefilled and the password field always starts empty.
 */
public class LoginActivity extends BaseActivity {

    public static final int DEFAULT_INDEX = 0;

    public String password;
    public String username;
    public FrameLayout loadingView;
    public Button loginButton;

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);

        loadingView = findViewById(R.id.loader);
        EditText usernameEditText = findViewById(R.id.textUserName);
        EditText passwordEditText = findViewById(R.id.textPassword);
        TextView forgetPassword = findViewById(R.id.forgetpassword);
        TextView buyAccount = findViewById(R.id.buyaccount);
        FrameLayout instagramHolder = findViewById(R.id.instagram_holder);
        FrameLayout telegramHolder = findViewById(R.id.telegram_holder);
        FrameLayout youtubeHolder = findViewById(R.id.youtube_holder);
        FrameLayout websiteHolder = findViewById(R.id.website_holder);

        // Prefills the username last saved under "USERNAME", or leaves the field blank if none is
        // saved.
        usernameEditText.setText(AppConfig.getInstance(this).configPrefs.getString("USERNAME", ""));

        // Each view gets its own SocialLinkClickListener. The trailing number selects the target,
        // so it must stay paired with its view.
        forgetPassword.setOnClickListener(new SocialLinkClickListener(this, this , 0));
        buyAccount.setOnClickListener(new SocialLinkClickListener(this, this , 1));
        instagramHolder.setOnClickListener(new SocialLinkClickListener(this, this , 2));
        youtubeHolder.setOnClickListener(new SocialLinkClickListener(this, this , 3));
        websiteHolder.setOnClickListener(new SocialLinkClickListener(this, this , 4));
        telegramHolder.setOnClickListener(new SocialLinkClickListener(this, this , 5));

        loginButton = findViewById(R.id.btnLogin);
        // The listener reads both fields when the button is tapped, not at setup time.
        loginButton.setOnClickListener(new LoginClickListener(this,usernameEditText,passwordEditText));
    }

    /**
     * The locale is applied before super so that resources resolve in the chosen language. A null
     * context is passed on unchanged, because AppConfig needs a context.
     */
    public final void attachBaseContext(Context newBase) {
        if (newBase != null) {
            newBase = ContextUtils.applyLocale(newBase, AppConfig.getInstance(newBase).isLanguageFa());
        }
        super.attachBaseContext(newBase);
    }
}

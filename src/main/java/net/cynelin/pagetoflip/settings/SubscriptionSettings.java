/*
 * Settings module for subscription login, made of a user-name row, a divider and a password row.
 * Login state lives in default SharedPreferences as an HTTP Basic authorization string, which the
 * constructor decodes to prefill the rows and pick the visible views. Logging in runs
 * DocumentAllPasswordUpdater on a new thread, first with 1 and then with 0. Logging out removes
 * the preference and runs SubscriptionLogoutTask. The callbacks post every view change through
 * mMainThreadHandler.
 */
package net.cynelin.pagetoflip.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.Utils;
import net.cynelin.pagetoflip.clickhandlers.FragmentStarter;
import net.cynelin.pagetoflip.content.DocumentAllPasswordUpdater;
import net.cynelin.pagetoflip.network.HttpResponseException;
import net.cynelin.pagetoflip.network.SyncTask;
import net.cynelin.pagetoflip.network.SyncTaskQueue;

public class SubscriptionSettings extends SettingsModule implements View.OnClickListener,
        DocumentAllPasswordUpdater.OnAllPasswordUpdateListener, SubscriptionLogoutTask.OnLogoutListener {

    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Field initializers run after the super constructor, so mContext is already set here and the
     * preferences are ready before the constructor body reads them.
     */
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    private TextView mPassWordTextView;
    private TextView mUserNameTextView;
    private View mPassCheckBox;
    private View mNameCheckBox;
    /**
     * Set by onError so that only the first error of a login attempt shows a toast; login() resets
     * it.
     */
    private boolean mError;
    private ProgressBar mProgressBar;
    private TextView mLoggedInView;
    private TableRow mPassRow;
    /**
     * Authorization of the attempt in progress; it reaches preferences only in
     * onAllPasswordUpdate's success branch.
     */
    private String mAuthorisation;
    private final TableRow[] mRows;

    public SubscriptionSettings(Context aContext, ViewGroup aParent, FragmentStarter aFragmentStarter, ActivityProvider anActivityProvider) {
        super(aContext, aParent, aFragmentStarter, anActivityProvider);
        String userName = "";
        String passWord = "";
        String authorization = mPrefs.getString("net.cynelin.pagetoflip.LOGIN", null);
        // A missing or empty preference means logged out, leaving both fields empty.
        boolean loggedIn = !TextUtils.isEmpty(authorization);
        if (loggedIn) {
            try {
                // Strips the Basic prefix and decodes the rest: Base64 of "user:secret" yields
                // userName "user" and passWord "secret". A failure partway is only logged, keeping
                // what was already read, and loggedIn stays true.
                authorization = authorization.replace("Basic ", "");
                byte[] userNameAndPW = Base64.decode(authorization, Base64.NO_WRAP);
                String userNameAndPWString = new String(userNameAndPW, "UTF-8");
                String[] splitUserNameAndPW = userNameAndPWString.split(":");
                userName = splitUserNameAndPW[0];
                passWord = splitUserNameAndPW[1];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The init methods assign the view fields used by onClick and the callbacks, so they run
        // here, before createViews hands the rows out.
        mRows = new TableRow[] { initUserNameView(aContext, aParent, userName, loggedIn), Divider.createDivider(aContext, 1),
                initPassWordView(aContext, aParent, passWord, loggedIn), };
    }

    private TableRow initUserNameView(Context aContext, ViewGroup aParent, String aUserName, boolean aLoggedIn) {

        TableRow root = (TableRow) LayoutInflater.from(aContext).inflate(R.layout.settings_login, aParent, false);
        ImageView icon = (ImageView) root.findViewById(R.id.icon);
        icon.setImageResource(Utils.getThemeResourceId(mContext.getTheme(), R.attr.ic_settings_username));
        mUserNameTextView = (TextView) root.findViewById(R.id.title);
        mLoggedInView = (TextView) root.findViewById(R.id.loggedIn);

        mUserNameTextView.setHint(R.string.settings_subscription_account_hint);
        mUserNameTextView.setText(aUserName);
        mUserNameTextView.setEnabled(!aLoggedIn);
        mNameCheckBox = root.findViewById(R.id.checkbox);
        mNameCheckBox.setOnClickListener(this);
        // When logged in, this selected checkbox is shown and serves as the logout control; when
        // logged out it is invisible.
        mNameCheckBox.setSelected(true);

        if (!aLoggedIn) {
            mUserNameTextView.setVisibility(View.VISIBLE);
            mNameCheckBox.setVisibility(View.INVISIBLE);
            mLoggedInView.setVisibility(View.INVISIBLE);

        } else {
            mUserNameTextView.setVisibility(View.INVISIBLE);
            mNameCheckBox.setVisibility(View.VISIBLE);
            mLoggedInView.setVisibility(View.VISIBLE);
            Resources res = mContext.getResources();
            String loggedInText = res.getString(R.string.settings_loggedin_as_s, mUserNameTextView.getText());
            mLoggedInView.setText(loggedInText);
        }

        return root;
    }

    private TableRow initPassWordView(Context aContext, ViewGroup aParent, String aPassWord, boolean aLoggedIn) {

        mPassRow = (TableRow) LayoutInflater.from(aContext).inflate(R.layout.settings_login, aParent, false);
        ImageView icon = (ImageView) mPassRow.findViewById(R.id.icon);
        icon.setImageResource(Utils.getThemeResourceId(mContext.getTheme(), R.attr.ic_settings_password));
        mPassWordTextView = (TextView) mPassRow.findViewById(R.id.title);
        mPassWordTextView.setInputType(InputType.TYPE_CLASS_TEXT);
        mPassWordTextView.setHint(R.string.settings_subscription_password_hint);
        mPassWordTextView.setText(aPassWord);
        // Fields are read-only while logged in; onError and onLogout re-enable them.
        mPassWordTextView.setEnabled(!aLoggedIn);

        mPassCheckBox = mPassRow.findViewById(R.id.checkbox);
        mPassCheckBox.setOnClickListener(this);
        mProgressBar = (ProgressBar) mPassRow.findViewById(R.id.progress);

        // The whole password row, which also holds the login checkbox and the progress bar, is
        // removed from layout while logged in.
        if (!aLoggedIn) {
            mPassRow.setVisibility(View.VISIBLE);
        } else {
            mPassRow.setVisibility(View.GONE);
        }

        return mPassRow;
    }

    @Override
    public void createViews(OnRowsCreateListener aListener) {
        // Rows are reported synchronously, during createRowsForName.
        aListener.onRowsCreated(mRows);
    }

    @Override
    public void onClick(View aClick) {

        // Identity comparison with the stored views: the name row's checkbox logs out, the
        // password row's checkbox logs in.
        if (aClick == mNameCheckBox) {
            logout();
        } else if (aClick == mPassCheckBox) {
            login();
        }

    }

    private void login() {
        mError = false;
        String userName = mUserNameTextView.getText().toString();
        String passWord = mPassWordTextView.getText().toString();
        String userNameAndPW = userName + ":" + passWord;
        // HTTP Basic value: "Basic " plus Base64 of "name:password" without line wraps, the same
        // format the constructor decodes.
        mAuthorisation = "Basic " + new String(Base64.encode(userNameAndPW.getBytes(), Base64.NO_WRAP));
        mUserNameTextView.setEnabled(false);
        mPassWordTextView.setEnabled(false);
        // Inputs stay locked and the login checkbox is swapped for the progress bar until
        // onAllPasswordUpdate or onError restores them.
        mPassCheckBox.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        new Thread(new DocumentAllPasswordUpdater(mContext, this, 1, mAuthorisation), "DocumentAllPasswordUpdater one random").start();
    }

    private void logout() {
        // The stored login is removed first, so a restart after this point opens logged out even
        // if the logout task has not finished.
        mPrefs.edit().remove("net.cynelin.pagetoflip.LOGIN").apply();
        SyncTaskQueue.getInstance().add(SyncTask.newInstance(), mContext);
        mProgressBar.setVisibility(View.VISIBLE);
        // Stored passwords are cleared on a new thread; onLogout then restores the logged-out
        // views.
        new Thread(new SubscriptionLogoutTask(mContext, this)).start();

    }

    @Override
    public void onAllPasswordUpdate(int aStatus) {
        SyncTaskQueue.getInstance().add(SyncTask.newInstance(), mContext);
        // Status 1 starts a second pass with 0 and the same authorization, and any other status
        // finishes the attempt. Trace: login() passes 1, a callback with 1 starts the pass with 0,
        // and its callback with another status lands in the else branch.
        if (aStatus == 1) {
            DocumentAllPasswordUpdater task = new DocumentAllPasswordUpdater(mContext, this,
                    0, mAuthorisation);
            new Thread(task, "DocumentAllPasswordUpdater all downloaded").start();
        } else {
            SharedPreferences.Editor editor = mPrefs.edit();
            // The credential is saved only here, so an attempt that ends in onError leaves the
            // preferences unchanged.
            editor.putString("net.cynelin.pagetoflip.LOGIN", mAuthorisation).apply();
            mMainThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    Resources res = mContext.getResources();
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mPassRow.setVisibility(View.GONE);
                    mPassCheckBox.setVisibility(View.VISIBLE);
                    mNameCheckBox.setVisibility(View.VISIBLE);
                    mLoggedInView.setVisibility(View.VISIBLE);
                    mUserNameTextView.setVisibility(View.INVISIBLE);
                    String loggedInText = res.getString(R.string.settings_loggedin_as_s, mUserNameTextView.getText());
                    mLoggedInView.setText(loggedInText);

                }
            });

        }
    }

    @Override
    synchronized public void onError(int aStatus, final Exception e) {
        Log.e("onError", "", e);
        if (mError) {
            return;
        }
        mError = true;
        mMainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                mProgressBar.setVisibility(View.INVISIBLE);
                mPassCheckBox.setVisibility(View.VISIBLE);
                mUserNameTextView.setEnabled(true);
                mPassWordTextView.setEnabled(true);

                // Defaults to the generic failure message; only an HttpResponseException with code
                // 403 selects the bad-credentials message.
                int message = R.string.settings_login_failed;
                if (e instanceof HttpResponseException) {
                    if (((HttpResponseException) e).getResponseCode() == 403) {
                        message = R.string.settings_subscription_bad_credentials;
                    }
                }

                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

            }
        });
    }

    @Override
    public void onLogout() {

        // Reverses the logged-in layout: progress hidden, inputs enabled and visible, logout
        // checkbox and logged-in text hidden. The text fields keep their previous values.
        mMainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                mProgressBar.setVisibility(View.INVISIBLE);
                mUserNameTextView.setEnabled(true);
                mPassWordTextView.setEnabled(true);
                mPassRow.setVisibility(View.VISIBLE);
                mNameCheckBox.setVisibility(View.INVISIBLE);
                mLoggedInView.setVisibility(View.INVISIBLE);
                mUserNameTextView.setVisibility(View.VISIBLE);

            }
        });

    }
}

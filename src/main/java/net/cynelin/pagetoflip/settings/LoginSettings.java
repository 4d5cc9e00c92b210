/*
 * Shows the account rows of the settings screen: a user-name row that doubles as a logged-in
 * status with a logout checkbox, a thin divider, and a password row with a login checkbox and a
 * progress bar. Whether the user counts as logged in comes from the X-AccessCode header field, and
 * the fields are prefilled from the stored Basic credentials. Login hands a LoginTask to the
 * shared queue and waits for onSuccess or onError, which post their view changes to the main
 * looper. Logout clears the header and the stored tokens at once and queues a sync.
 */
package net.cynelin.pagetoflip.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Base64;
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
import net.cynelin.pagetoflip.network.HeaderProvider;
import net.cynelin.pagetoflip.network.LoginTask;
import net.cynelin.pagetoflip.network.LoginTaskQueue;
import net.cynelin.pagetoflip.network.SyncTask;
import net.cynelin.pagetoflip.network.SyncTaskQueue;

public class LoginSettings extends SettingsModule implements View.OnClickListener,
        LoginTaskQueue.OnLoginResultListener {

    /**
     * The login callbacks post through this so their view changes run on the main thread, whatever
     * thread the queue calls them from.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final TableRow[] mRows;
    private final SharedPreferences mPrefs;
    private TextView mUserNameTextView;
    private TextView mPassWordTextView;
    private View mNameCheckBox;
    private View mPassCheckBox;
    private ProgressBar mProgressBar;
    private TableRow mPassRow;
    private TextView mLoggedInView;

    public LoginSettings(Context context, ViewGroup parent, FragmentStarter fs, ActivityProvider ap) {
        super(context, parent, fs, ap);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        String userName = "";
        String password = "";
        // The stored value has the form "Basic " followed by Base64 of "name:password".
        String auth = mPrefs.getString("net.cynelin.pagetoflip.LOGIN", null);
        if (auth != null) {
            try {
                byte[] data = Base64.decode(auth.replace("Basic ", ""), Base64.NO_WRAP);
                // When the decoded text has no colon, reading the second part throws and is caught
                // after the name was already set, so only the password stays empty.
                String[] namePwd = new String(data, "UTF-8").split(":");
                userName = namePwd[0];
                password = namePwd[1];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The header field, not the stored credentials, decides the starting state.
        final boolean loggedIn = HeaderProvider.getHeaderField("X-AccessCode") != null;

        // The array order is the display order: name row, a 1 dp divider, then the password row.
        TableRow[] rows = {
                initUserNameView(context, parent, userName, loggedIn),
                Divider.createDivider(context, 1),
                initPassWordView(context, parent, password, loggedIn)
        };
        mRows = rows;
    }

    private TableRow initUserNameView(Context context, ViewGroup parent, String userName, boolean loggedIn) {
        TableRow row = (TableRow) LayoutInflater.from(context).inflate(R.layout.settings_login, parent, false);

        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        icon.setImageResource(Utils.getThemeResourceId(mContext.getTheme(), R.attr.ic_settings_username));

        mUserNameTextView = (TextView) row.findViewById(R.id.title);
        mLoggedInView = (TextView) row.findViewById(R.id.loggedIn);

        mUserNameTextView.setText(userName);
        mUserNameTextView.setHint(R.string.settings_username_hint);
        mUserNameTextView.setEnabled(!loggedIn);

        mNameCheckBox = row.findViewById(R.id.checkbox);
        mNameCheckBox.setOnClickListener(this);
        // Selected from the start; this checkbox is the logout button and is visible only while
        // logged in.
        mNameCheckBox.setSelected(true);

        // Logged out shows the editable name; logged in hides it with INVISIBLE, keeping its
        // space, and shows the logout checkbox and the status text built from the prefilled name.
        if (!loggedIn) {
            mUserNameTextView.setVisibility(View.VISIBLE);
            mNameCheckBox.setVisibility(View.INVISIBLE);
            mLoggedInView.setVisibility(View.INVISIBLE);
        } else {
            mUserNameTextView.setVisibility(View.INVISIBLE);
            mNameCheckBox.setVisibility(View.VISIBLE);
            mLoggedInView.setVisibility(View.VISIBLE);

            Resources res = mContext.getResources();
            String loggedInString = res.getString(R.string.settings_loggedin_as_s, mUserNameTextView.getText());
            mLoggedInView.setText(loggedInString);
        }

        return row;
    }

    private TableRow initPassWordView(Context context, ViewGroup parent, String password, boolean loggedIn) {
        mPassRow = (TableRow) LayoutInflater.from(context).inflate(R.layout.settings_login, parent, false);

        ImageView icon = (ImageView) mPassRow.findViewById(R.id.icon);
        icon.setImageResource(Utils.getThemeResourceId(mContext.getTheme(), R.attr.ic_settings_password));

        mPassWordTextView = (TextView) mPassRow.findViewById(R.id.title);

        mPassWordTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        mPassWordTextView.setText(password);
        mPassWordTextView.setEnabled(!loggedIn);
        mPassWordTextView.setHint(R.string.settings_password_hint);

        mPassCheckBox = mPassRow.findViewById(R.id.checkbox);
        mPassCheckBox.setOnClickListener(this);

        mProgressBar = (ProgressBar) mPassRow.findViewById(R.id.progress);

        // When logged in, GONE removes the whole password row, so it takes no space.
        if (!loggedIn) {
            mPassRow.setVisibility(View.VISIBLE);
        } else {
            mPassRow.setVisibility(View.GONE);
        }

        return mPassRow;
    }

    @Override
    public void createViews(OnRowsCreateListener listener) {
        listener.onRowsCreated(mRows);
    }

    @Override
    public void onClick(View checkBox) {
        // Views are matched by identity: the name row's checkbox logs out, and the password row's
        // checkbox logs in.
        if (checkBox == mNameCheckBox) {
            logout();
        } else if (checkBox == mPassCheckBox) {
            login();
        }
    }

    private void login() {
        String userName = mUserNameTextView.getText().toString();
        String password = mPassWordTextView.getText().toString();
        // Registers with the shared queue before queueing the task, so the result reaches
        // onSuccess or onError.
        LoginTaskQueue.getInstance().addListener(this);
        LoginTaskQueue.getInstance().add(LoginTask.newInstance(mContext, userName, password), mContext);
        // The fields and login button stay locked, with the progress bar shown, until a callback
        // restores them.
        mUserNameTextView.setEnabled(false);
        mPassWordTextView.setEnabled(false);
        mPassCheckBox.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void logout() {
        //remove header field immediately
        HeaderProvider.removeHeaderField("X-AccessCode");
        // Dropping the stored credentials also means the fields start empty when these rows are
        // built again.
        mPrefs.edit()
                .remove("net.cynelin.pagetoflip.LOGIN")
                .remove("net.cynelin.pagetoflip.ACCESS_TOKEN")
                .apply();

        SyncTaskQueue.getInstance().add(SyncTask.newInstance(), mContext);

        // Restores the logged-out form: editable fields, the password row shown, and the status
        // text and logout checkbox hidden.
        mUserNameTextView.setEnabled(true);
        mPassWordTextView.setEnabled(true);
        mPassRow.setVisibility(View.VISIBLE);
        mNameCheckBox.setVisibility(View.INVISIBLE);
        mLoggedInView.setVisibility(View.INVISIBLE);
        mUserNameTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onSuccess() {
        Resources res = mContext.getResources();
        // The status text is built here, before posting, from the name that was sent with the
        // login.
        final String loggedInString = res.getString(R.string.settings_loggedin_as_s, mUserNameTextView.getText());
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.INVISIBLE);
                // Switches to the same layout the constructor builds for a logged-in user:
                // password row gone, name hidden, logout checkbox and status text shown.
                mPassRow.setVisibility(View.GONE);
                mPassCheckBox.setVisibility(View.VISIBLE);
                mNameCheckBox.setVisibility(View.VISIBLE);
                mLoggedInView.setVisibility(View.VISIBLE);
                mUserNameTextView.setVisibility(View.INVISIBLE);
                mLoggedInView.setText(loggedInString);
            }
        });
        return true;
    }

    @Override
    public boolean onError() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Unlocks the form so the input can be corrected and sent again, and the toast
                // reports the failure.
                mProgressBar.setVisibility(View.INVISIBLE);
                mPassCheckBox.setVisibility(View.VISIBLE);
                mUserNameTextView.setEnabled(true);
                mPassWordTextView.setEnabled(true);
                Toast.makeText(mContext, R.string.settings_login_failed, Toast.LENGTH_LONG).show();
            }
        });
        return true;
    }
}

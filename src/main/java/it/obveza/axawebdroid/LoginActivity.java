/*
 * Gates app start behind five runtime permissions, a SHA-1 hash of the installed package and a
 * root check, then starts a session. A session loads an auth code from the plain preferences,
 * moving it to the encrypted PreferenceStore, or reads it from that store. With a code, only
 * IntegrityCheckTask runs. Without one, the task runs while a login form is built, and valid form
 * input goes to TipoMissioneTask. packageHash must be computed before startSession, which passes
 * it to the integrity task; the static authCode and installDate are shared with other code.
 */
package it.obveza.axawebdroid;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;

import it.obveza.axawebdroid.common.Logger;
import it.obveza.axawebdroid.common.security.RootDetector;
import it.obveza.axawebdroid.common.preferences.EncryptionKeys;
import it.obveza.axawebdroid.common.preferences.PreferenceStore;
import it.obveza.axawebdroid.sound.SoundPlayer;
import it.obveza.axawebdroid.network.IntegrityCheckTask;
import it.obveza.axawebdroid.network.RegIdRegistrationTask;
import it.obveza.axawebdroid.network.TipoMissioneTask;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends AppCompatActivity {
    SoundPlayer alertSound;
    SharedPreferences prefs;
    /**
     * Set by loadAuthCode from the plain preferences and overwritten by getInfoText from the
     * secure store; either read defaults to the current time when the key is absent.
     */
    public static long installDate;
    /**
     * The string "null", compared case-insensitively, marks a missing code alongside a real null
     * and the empty string.
     */
    public static String authCode;
    /**
     * Lower-case hex digest, or null when hashing throws before it is assigned; that null is then
     * passed on to IntegrityCheckTask.
     */
    String packageHash;
    /**
     * Reassigned after every PreferenceStore.init call, so it always refers to the most recently
     * initialised store.
     */
    PreferenceStore secureStore = null;
    EditText mobilePhoneField;
    EditText supplierCodeField;
    EditText aliasField;
    AlertDialog.Builder rootedDeviceBuilder;
    AlertDialog.Builder noConnectionBuilder;
    AlertDialog.Builder loginUnavailableBuilder;
    AlertDialog.Builder communicationErrorBuilder;
    AlertDialog.Builder infoDialogBuilder;
    /**
     * Only the most recently shown dialog is referenced; each new dialog replaces it.
     */
    AlertDialog currentDialog;

    // Rejects input that contains surrogate characters (e.g. emoji)
    public static InputFilter blockedCharsFilter=new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {

                // Both halves of a surrogate pair have type SURROGATE, so any character outside
                // the Basic Multilingual Plane triggers the rejection.
                if (Character.getType((source.charAt(i))) == Character.SURROGATE) {
                    return "";
                }
            }
            return null;
        }
    };

    /**
     * The empty body makes the Back key do nothing, so the activity closes only through its
     * buttons, dialogs or finish calls.
     */
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All five must already be granted; otherwise the same five are requested with code 100,
        // which onRequestPermissionsResult handles.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            // Keeps the display on for as long as this window is visible.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // SHA-1 of the installed package, passed to the integrity check
            String apkDirectory = getPackageCodePath();
            try {
                int read = 0;
                byte[] buffer = new byte[1024];
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                FileInputStream fis = new FileInputStream(new File(apkDirectory));
                // read returns -1 at end of file, which ends the loop; each chunk of up to 1024
                // bytes is fed to the digest.
                while((read = fis.read(buffer)) > 0) {
                    md.update(buffer, 0, read);
                }
                byte[] pkgSHA1 = md.digest();
                // Signum 1 makes the digest a positive number; toString(16) drops leading zeros,
                // so a digest whose first byte is 0x0a gives 39 hex characters instead of 40.
                BigInteger bigInteger = new BigInteger(1, pkgSHA1);
                packageHash = bigInteger.toString(16);
                fis.close();
            } catch (Exception e) {
                // On failure packageHash keeps its previous value and the root check still runs.
                e.printStackTrace();
            }
            RootDetector rootDetector = new RootDetector(this);

            // A hit from either check shows a dialog that cannot be cancelled and whose only
            // button finishes the activity; startSession is never called.
            if ((rootDetector.isRooted()) || (rootDetector.hasSuspiciousFiles())) {
                rootedDeviceBuilder = new AlertDialog.Builder(this);
                rootedDeviceBuilder.setMessage(getString(R.string.is_rooted_device))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.close_info),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                    LoginActivity.this.finish();
                                }
                            }
                        );
                currentDialog = rootedDeviceBuilder.create();
                currentDialog.show();
            } else {
                startSession();
            }
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)
                && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            Toast.makeText(this, "Permissions Denied", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Request code 100 must match the case in onRequestPermissionsResult, or the result is
            // ignored.
            ActivityCompat.requestPermissions(this,
                    new String[] {
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                    },
                    100
            );
        }
    }

    /**
     * loadAuthCode runs first, which may also move plain preferences into the secure store. The
     * integrity task then runs in the background behind its progress dialog, and its reply decides
     * whether the app goes on or the activity closes.
     */
    private void startSession() {
        // Used only by the login error path to play the alert sound.
        alertSound = new SoundPlayer(this);

        authCode = loadAuthCode();

        // The EXIT check comes after loadAuthCode, so a move from the plain preferences still
        // happens before the activity closes.
        if ((getIntent() != null) && (getIntent().getBooleanExtra("EXIT", false))) {
            finish();
            return;
        }

        // A stored code skips the login form entirely: the integrity task runs with true and no
        // layout is set here.
        if ((authCode != null) && (!authCode.equalsIgnoreCase("null"))) {
            new IntegrityCheckTask(this).execute(packageHash, true);
        }
        else {
            // Without a code the task runs with false while the login form below is built and
            // shown.
            new IntegrityCheckTask(this).execute(packageHash, false);

            setContentView(R.layout.activity_login);

            mobilePhoneField = findViewById(R.id.myMobilePhone);
            supplierCodeField = findViewById(R.id.mySupplierCode);
            // setFilters replaces any filters from the layout; the phone field gets none because
            // it is checked by regex when the button is pressed.
            supplierCodeField.setFilters(new InputFilter[] { blockedCharsFilter });
            aliasField = findViewById(R.id.myAlias);
            aliasField.setFilters(new InputFilter[] { blockedCharsFilter });

            // Each builder is made once here; a new dialog is created from it every time it is
            // shown.
            noConnectionBuilder = new AlertDialog.Builder(this);
            noConnectionBuilder.setMessage(getString(R.string.alert_no_connectio)).setCancelable(false).setPositiveButton(getString(R.string.revert), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            loginUnavailableBuilder = new AlertDialog.Builder(this);
            loginUnavailableBuilder.setMessage(getString(R.string.login_unavailable)).setPositiveButton(getString(R.string.revert), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });


            Button loginButton = findViewById(R.id.registra);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Either Wi-Fi or mobile must report CONNECTED; otherwise the no-connection
                    // dialog appears.
                    if ((isWifiConnected()) || (isMobileConnected())) {
                        try {

                            // Phone and supplier code are required; the alias may be empty and is
                            // checked only for length.
                            if ((mobilePhoneField != null) && (!mobilePhoneField.getText().toString().equals("")) && (supplierCodeField != null) && (!supplierCodeField.getText().toString().equals(""))) {

                                // The phone is checked before the alias, so at most one field
                                // error is set per press.
                                if (!isPhoneValid(LoginActivity.this.mobilePhoneField.getText().toString())) {
                                    LoginActivity.this.mobilePhoneField.setError(getString(R.string.error_formatPhoneNumber));
                                }
                                else if (!isAliasValid(LoginActivity.this.aliasField.getText().toString())) {
                                    LoginActivity.this.aliasField.setError("Lunghezza massima 15 caratteri");
                                }
                                else {
                                    String phoneWS = mobilePhoneField.getText().toString();
                                    // String.replace swaps every "+", but the regex allows only a
                                    // leading one, so "+393331234567" becomes "00393331234567".
                                    if (phoneWS.startsWith("+")) {
                                        phoneWS = phoneWS.replace("+", "00");
                                    }

                                    try {

                                        // Arguments go to the task in the order supplier code,
                                        // converted phone, alias.
                                        new TipoMissioneTask(LoginActivity.this).execute(LoginActivity.this.supplierCodeField.getText().toString(), phoneWS, LoginActivity.this.aliasField.getText().toString());
                                    }
                                    catch (Exception e) {
                                        Logger.error(e);
                                    }
                                }
                            }
                            else {
                                // Both conditions are tested, so one press can mark both empty
                                // fields.
                                if ((mobilePhoneField == null) || (mobilePhoneField.getText().toString().equals(""))) {
                                    mobilePhoneField.setError(getString(R.string.uncomplete_login));
                                }
                                if ((supplierCodeField == null) || (supplierCodeField.getText().toString().equals(""))) {
                                    supplierCodeField.setError(getString(R.string.uncomplete_login));
                                }
                            }
                        }
                        catch (Exception e) {
                            // Any exception outside the inner try leads to the alert sound and a
                            // dialog that cannot be cancelled and whose button closes the
                            // activity.
                            Logger.error(e);

                            alertSound.play(R.raw.alert);

                            communicationErrorBuilder = new AlertDialog.Builder(LoginActivity.this);
                            communicationErrorBuilder.setMessage(getString(R.string.comunication_error)).setCancelable(false).setPositiveButton(getString(R.string.close_info), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // finish is requested before the dialog is dismissed; both run
                                    // in this handler.
                                    finish();
                                    dialog.cancel();
                                }
                            });
                            currentDialog = communicationErrorBuilder.create();
                            currentDialog.show();
                        }
                    }
                    else {
                        // Not cancellable, so only its button dismisses it.
                        currentDialog = noConnectionBuilder.create();
                        currentDialog.show();
                    }
                }
            });

            Button exitButton = findViewById(R.id.exit);
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginActivity.this.finish();
                }
            });
        }
    }

    /**
     * Empty passes; because the filter blocks surrogates, length here equals the number of
     * characters typed.
     */
    private boolean isAliasValid(String alias) {
        return (alias.length() <= 15);
    }

    private boolean isPhoneValid(String phone) {
        // An optional leading "+" followed by 8 to 14 digits: "+39333123456" (11 digits) matches,
        // while "1234567" (7 digits) or any space or dash fails.
        String PHONE_PATTERN = "^(\\+)?[0-9]{8,14}$";

        Pattern pattern = Pattern.compile(PHONE_PATTERN);
        Matcher matcher = pattern.matcher(phone);

        return matcher.matches();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The item has no id; onOptionsItemSelected recognises it by this title string.
        MenuItem infoItem = menu.add(getString(R.string.info));
        infoItem.setIcon(R.drawable.info);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Any exception from the superclass teardown is swallowed.
        try {
            super.onDestroy();
        }
        catch (Exception ex) {
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 100:
                // Every one of the five requested permissions must be granted, as in onCreate.
                boolean allGranted = (grantResults.length > 0);
                // An interrupted request delivers an empty array, so allGranted starts false and
                // the result counts as denied.
                for (int grantResult : grantResults) {
                    allGranted = allGranted && (grantResult == PackageManager.PERMISSION_GRANTED);
                }
                if (allGranted) {
                    // Same hashing and root check as in onCreate, run now that the permissions
                    // exist, before startSession.
                    String apkDirectory = getPackageCodePath();
                    try {
                        int read = 0;
                        byte[] buffer = new byte[1024];
                        MessageDigest md = MessageDigest.getInstance("SHA-1");
                        FileInputStream fis = new FileInputStream(new File(apkDirectory));
                        while ((read = fis.read(buffer)) > 0) {
                            md.update(buffer, 0, read);
                        }
                        byte[] pkgSHA1 = md.digest();
                        BigInteger bigInteger = new BigInteger(1, pkgSHA1);
                        packageHash = bigInteger.toString(16);
                        fis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    RootDetector rootDetector = new RootDetector(this);

                    if ((rootDetector.isRooted()) || (rootDetector.hasSuspiciousFiles())) {
                        rootedDeviceBuilder = new AlertDialog.Builder(this);
                        rootedDeviceBuilder.setMessage(getString(R.string.is_rooted_device))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.close_info),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                dialog.cancel();
                                                LoginActivity.this.finish();
                                            }
                                        }
                                );
                        currentDialog = rootedDeviceBuilder.create();
                        currentDialog.show();
                    } else {
                        startSession();
                    }
                }
                else {
                    // Any single denial closes the activity; unlike onCreate there is no rationale
                    // check here.
                    Toast.makeText(this, "Permissions Denied", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // The title text is the only match key, so another menu item with the same title would
        // open this dialog too.
        if (item.getTitle().equals(getString(R.string.info))) {
            TextView msg = new TextView(this);

            msg.setText(getInfoText());
            msg.setTextColor(Color.parseColor("#003399"));
            msg.setTypeface(null, Typeface.BOLD);

            infoDialogBuilder = new AlertDialog.Builder(this);
            infoDialogBuilder.setView(msg).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            currentDialog = infoDialogBuilder.create();
            currentDialog.setInverseBackgroundForced(true);
            currentDialog.show();
        }

        return true;
    }

    /**
     * Builds the info text as a heading, a blank line, the app version and the install date as
     * day/month/year.
     */
    public String getInfoText() {
        String versionName = "";

        try {
            // Stays "" if the package lookup fails, giving an empty version in the text.
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        }
        catch (Exception e) {
            Logger.error(e);
        }

        // The Italian locale affects the calendar's week rules; the time zone is still the device
        // default.
        Calendar cal = Calendar.getInstance(Locale.ITALY);
        try {
            PreferenceStore.init(this, new EncryptionKeys());
            secureStore = PreferenceStore.getInstance();
            // The secure-store value replaces the static field; with no stored date the current
            // time is used, so the dialog shows today.
            installDate = secureStore.getLong("INSTALL_DATE", System.currentTimeMillis());

        } catch (Exception e) {
            Logger.error(e);
        }

        // If the secure read threw, the date comes from whatever installDate already held,
        // possibly 0.
        cal.setTimeInMillis(installDate);

        // Calendar.MONTH is zero-based, hence the +1; fields are not zero-padded, so single-digit
        // days and months print as one digit.
        String installationDate = cal != null ? cal.get(Calendar.DAY_OF_MONTH) + "" : "00";
        installationDate = installationDate + "/" + (cal != null ? cal.get(Calendar.MONTH) + 1 : "00");
        installationDate = installationDate + "/" + (cal != null ? cal.get(Calendar.YEAR) + "" : "0000");

        String info = getString(R.string.info_intestazione) + "\n";
        info = info + "\n";
        info = info + getString(R.string.info_version) + ": " + versionName + "\n";
        info = info + getString(R.string.info_installation_date) + ": " + installationDate;

        return info;
    }

    public boolean isMobileConnected() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Only a CONNECTED state counts; a device with no mobile network type gets null and
        // returns false.
        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if ((netInfo == null) || (netInfo.getState() != NetworkInfo.State.CONNECTED))
            return false;
        else
            return true;
    }

    public boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Same rule as isMobileConnected, applied to the Wi-Fi network type.
        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if ((netInfo == null) || (netInfo.getState() != NetworkInfo.State.CONNECTED)) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * The parameter shadows the static authCode, so the secure-store read below updates only the
     * local value.
     */
    public void registerToken(String authCode) {
        String token = FirebaseInstanceId.getInstance().getToken();

        if ((authCode == null) || (authCode.equalsIgnoreCase("")) || (authCode.equalsIgnoreCase("null"))) {
            try {
                PreferenceStore.init(this, new EncryptionKeys());
                secureStore = PreferenceStore.getInstance();
                // The "null" default here keeps the check below from running on a real null.
                authCode = secureStore.getString("TANKER_AUTHCODE", "null");
            } catch (Exception e) {

                Logger.error(e);
            }
        }

        // Registration needs both a non-empty Firebase token and a code other than "null";
        // otherwise nothing is sent.
        if ((!token.equalsIgnoreCase("")) && (!authCode.equalsIgnoreCase("null"))) {
            try {

                new RegIdRegistrationTask(this).execute(authCode, token);
            }
            catch (Exception e) {

                Logger.error(e.getMessage());
            }
        }
    }

    /**
     * Reads the code from the plain preferences; if present it is copied to the secure store,
     * otherwise the secure store is read, first with getString and then with getSecureString. Both
     * static fields are set as a side effect, and the result may be null.
     */
    public String loadAuthCode() {
        // Read preference

        prefs = getSharedPreferences("AXA_PREFERENCES", Context.MODE_PRIVATE);

        authCode = prefs.getString("TANKER_AUTHCODE", "null");
        // When the plain file has no date, the current time is the value later copied to the
        // secure store.
        installDate = prefs.getLong("INSTALL_DATE", System.currentTimeMillis());

        if ((authCode == null) || (authCode.equalsIgnoreCase("")) || (authCode.equalsIgnoreCase("null"))) {
            try {
                PreferenceStore.init(this, new EncryptionKeys());
                secureStore = PreferenceStore.getInstance();
                // The default here is a real null, unlike the "null" string used for the plain
                // read.
                authCode = secureStore.getString("TANKER_AUTHCODE", null);

                if ((authCode == null) || (authCode.equalsIgnoreCase("")) || (authCode.equalsIgnoreCase("null"))) {
                    // Second lookup, tried only when the plain getString returned nothing usable.
                    authCode = secureStore.getSecureString("TANKER_AUTHCODE", null);
                }
            }
            catch (Exception e) {
                // On failure authCode keeps the value read from the plain preferences.
                Logger.error(e);
            }
        }
        else {
            // Move the values from the plain preferences into the secure store
            try {
                PreferenceStore.init(this, new EncryptionKeys());
                secureStore = PreferenceStore.getInstance();
                // Code and date are written in two separate edits, each committed before the next.
                PreferenceStore.PreferencesEditor secureEditor = secureStore.edit();
                secureEditor.putString("TANKER_AUTHCODE", authCode);
                secureEditor.commit();

                secureEditor = secureStore.edit();
                secureEditor.putLong("INSTALL_DATE", installDate);
                secureEditor.commit();

                // Clearing the plain file makes the move one-time. Later calls get the "null"
                // default and read from the secure store. A failed move keeps the plain file, so
                // the next start tries again.
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.commit();
            }
            catch (Exception e) {
                Logger.error(e);
            }
        }

        return authCode;
    }
}

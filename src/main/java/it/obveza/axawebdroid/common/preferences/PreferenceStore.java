/*
 * Stores strings and longs AES/CBC encrypted and Base64 encoded in a private SharedPreferences
 * file, with key and IV from EncryptionKeys. init builds the single instance that getInstance
 * hands out. Reads decrypt on the way out, and writes go through a PreferencesEditor that encrypts
 * each value and stores it only on commit. Because key and IV are fixed, the same text always
 * encrypts to the same Base64 string, which lets getSecureString find an entry by encrypting its
 * key.
 */
package it.obveza.axawebdroid.common.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Preferences kept AES-encrypted in one private SharedPreferences file. Values are always
 * encrypted; getSecureString also looks its key up in encrypted form. init must run before
 * getInstance.
 */
public final class PreferenceStore {

    private static final String FILE_NAME = "AXA_SECURE_PREFERENCES";

    private static PreferenceStore instance;

    private final SharedPreferences preferences;
    private final EncryptionKeys keys;

    private PreferenceStore(Context context, EncryptionKeys keys) {
        // Uses the application context, so the store does not hold on to the activity that passed
        // itself in.
        this.preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        this.keys = keys;
    }

    /**
     * Binds the store to the application's preferences; each call rebinds, so the latest context
     * wins.
     */
    public static synchronized void init(Context context, EncryptionKeys keys) {
        instance = new PreferenceStore(context, keys);
    }

    public static synchronized PreferenceStore getInstance() {
        if (instance == null) {
            throw new IllegalStateException("PreferenceStore.init has not been called");
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        String value = preferences.getString(key, null);
        // A value not written with these keys makes decrypt throw IllegalStateException rather
        // than return defValue.
        return value == null ? defValue : decrypt(value);
    }

    public long getLong(String key, long defValue) {
        String value = preferences.getString(key, null);
        // Longs are stored as encrypted decimal text, and a value that decrypts to anything else
        // throws NumberFormatException.
        return value == null ? defValue : Long.parseLong(decrypt(value));
    }

    /**
     * Reads an entry stored under the encrypted form of its key.
     */
    public String getSecureString(String key, String defValue) {
        // The editor's put methods store under the key as given, so they do not write the entries
        // this method looks up.
        String value = preferences.getString(encrypt(key), null);
        return value == null ? defValue : decrypt(value);
    }

    public PreferencesEditor edit() {
        return new PreferencesEditor(preferences.edit());
    }

    private String encrypt(String text) {
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String text) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        // A new Cipher is built for each call, so no cipher state is shared between calls or
        // threads.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, keys.getKey(), keys.getIv());
        return cipher;
    }

    /**
     * Collects changes until commit writes them.
     */
    public final class PreferencesEditor {

        private final SharedPreferences.Editor editor;

        PreferencesEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public PreferencesEditor putString(String key, String value) {
            // A null value removes the entry instead of encrypting it.
            if (value == null) {
                editor.remove(key);
            } else {
                editor.putString(key, encrypt(value));
            }
            return this;
        }

        public PreferencesEditor putLong(String key, long value) {
            editor.putString(key, encrypt(String.valueOf(value)));
            return this;
        }

        /**
         * Uses the key as given, matching the keys that putString and putLong write.
         */
        public PreferencesEditor remove(String key) {
            editor.remove(key);
            return this;
        }

        public boolean commit() {
            // commit writes synchronously and returns whether the write succeeded; changes on an
            // editor that is never committed are lost.
            return editor.commit();
        }
    }
}

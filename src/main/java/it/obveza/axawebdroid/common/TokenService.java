/*
 * Started service that takes a registration token from the start intent's "TOKEN" extra and, if an
 * auth code is stored in the encrypted preferences, hands both to RegIdRegistrationTask for
 * sending. It does nothing else and cannot be bound.
 */
package it.obveza.axawebdroid.common;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import it.obveza.axawebdroid.common.preferences.EncryptionKeys;
import it.obveza.axawebdroid.common.preferences.PreferenceStore;
import it.obveza.axawebdroid.network.RegIdRegistrationTask;

public class TokenService extends Service {
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or missing extras skips the send. A missing "TOKEN" extra passes null as
		// the token.
		Bundle bundle = null;
		
		if (intent != null) {
			bundle = intent.getExtras();
			
			if (bundle != null) {
				String token = bundle.getString("TOKEN");
				
				this.registerToken(token);
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Invia il token al server insieme al codice autorizzativo salvato.
	 */
	private void registerToken(String token) {
		// The literal "null" stays in authCode when the store has no value or reading it throws;
		// the check below skips the send while authCode is still this default.
		String authCode = "null";
		
		try {
			// The store is initialised on every call, before getInstance is used.
			PreferenceStore.init(this.getApplicationContext(), new EncryptionKeys());
			authCode = PreferenceStore.getInstance().getString("TANKER_AUTHCODE", authCode);
		} catch(Exception e) {
			Logger.error(e);
		}
			
		if (authCode != "null") {
			try {
				RegIdRegistrationTask task = new RegIdRegistrationTask(this.getApplicationContext());
				// Argument order matters: the auth code first, then the token, which may be null.
				task.execute(new String[]{authCode, token});

			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

}

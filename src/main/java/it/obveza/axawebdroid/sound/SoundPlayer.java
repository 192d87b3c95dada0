/*
 * Plays one of two raw sound resources, first stopping and releasing any earlier player so only
 * one sound plays at a time; any other id just stops the current sound.
 */
package it.obveza.axawebdroid.sound;

import android.content.Context;
import android.media.MediaPlayer;

import it.obveza.axawebdroid.R;

public class SoundPlayer {
	
	MediaPlayer player;
	Context context;
	
	public SoundPlayer(Context context) {
		this.context = context;
	}
	
	public void play(int alert) {
		if (this.player != null) {
			this.player.stop();
			this.player.release();			
			this.player = null;
		}
				
		switch (alert) {
		case R.raw.alert: { this.player = MediaPlayer.create(this.context, R.raw.alert); this.player.start(); } break;
		case R.raw.message: { this.player = MediaPlayer.create(this.context, R.raw.message); this.player.start(); } break;
			
		}
	}

}

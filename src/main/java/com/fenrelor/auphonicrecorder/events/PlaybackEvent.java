/*
 * Abstract base for playback notifications, each carrying the SessionPlayer it concerns, fixed at
 * construction.
 */
package com.fenrelor.auphonicrecorder.events;

import com.fenrelor.auphonicrecorder.audioengine.SessionPlayer;

public abstract class PlaybackEvent {
	
	public PlaybackEvent(SessionPlayer sessionPlayer) {
		this.sessionPlayer = sessionPlayer;
	}

	private final SessionPlayer sessionPlayer;
	
	public SessionPlayer getSessionPlayer() {
		return sessionPlayer;
	}

}

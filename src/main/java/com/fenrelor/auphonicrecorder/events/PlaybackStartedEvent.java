/*
 * Subtype of PlaybackEvent, told apart only by its type, for the start case; it adds no state.
 */
package com.fenrelor.auphonicrecorder.events;

import com.fenrelor.auphonicrecorder.audioengine.SessionPlayer;

public class PlaybackStartedEvent extends PlaybackEvent {
	
	public PlaybackStartedEvent(SessionPlayer sessionPlayer) {
		super(sessionPlayer);
	}

}

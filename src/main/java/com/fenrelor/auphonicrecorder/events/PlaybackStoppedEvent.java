/*
 * Subtype of PlaybackEvent, told apart only by its type, for the stop case; it adds no state.
 */
package com.fenrelor.auphonicrecorder.events;

import com.fenrelor.auphonicrecorder.audioengine.SessionPlayer;

public class PlaybackStoppedEvent extends PlaybackEvent {
	
	public PlaybackStoppedEvent(SessionPlayer sessionPlayer) {
		super(sessionPlayer);
	}

}

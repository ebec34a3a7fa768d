/*
 * Subtype of PlaybackEvent, told apart only by its type, for the seek case; it adds no state.
 */
package com.fenrelor.auphonicrecorder.events;

import com.fenrelor.auphonicrecorder.audioengine.SessionPlayer;

public class PlaybackSeekedEvent extends PlaybackEvent {
	
	public PlaybackSeekedEvent(SessionPlayer sessionPlayer) {
		super(sessionPlayer);
	}

}

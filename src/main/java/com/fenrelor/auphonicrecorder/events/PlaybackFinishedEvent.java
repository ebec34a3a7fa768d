/*
 * Subtype of PlaybackEvent, told apart only by its type, for the finished case; it adds no state.
 */
package com.fenrelor.auphonicrecorder.events;

import com.fenrelor.auphonicrecorder.audioengine.SessionPlayer;

public class PlaybackFinishedEvent extends PlaybackEvent {
	
	public PlaybackFinishedEvent(SessionPlayer sessionPlayer) {
		super(sessionPlayer);
	}

}

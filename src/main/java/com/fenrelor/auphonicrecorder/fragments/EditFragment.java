/*
 * Drives the editing screen for one recording. It opens either an existing session named by an
 * internal intent or an audio file handed in by another app, binds to PlayService, and connects
 * the transport, waveform and details child fragments to playback and to the session data in
 * sessionDB. Button handlers and marker-list clicks turn user actions into seeks, selections,
 * cuts, pastes and marker edits. They then call reInitPlayer or updateMarkerAdapter so the player,
 * waveform and list match the changed session. Playback state in isPlaying, currentPosuSec and
 * lastPlaybackStartPosition is kept in step by startPlayback, pausePlayback, setPlaybackPosition
 * and the two event-bus handlers, while the options menu starts rendering, sharing, deletion and
 * production flows.
 */
package com.fenrelor.auphonicrecorder.fragments;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.fenrelor.auphonicrecorder.App;
import com.fenrelor.auphonicrecorder.R;
import com.fenrelor.auphonicrecorder.audioengine.PlayService;
import com.fenrelor.auphonicrecorder.audioengine.RenderService;
import com.fenrelor.auphonicrecorder.audioengine.SessionRenderer;
import com.fenrelor.auphonicrecorder.events.PlaybackFinishedEvent;
import com.fenrelor.auphonicrecorder.events.PlaybackStoppedEvent;
import com.fenrelor.auphonicrecorder.persistence.FenrelorDbContract;
import com.fenrelor.auphonicrecorder.utils.CopyPaster;
import com.fenrelor.auphonicrecorder.utils.MarkerAdapter;
import com.fenrelor.auphonicrecorder.utils.ShareTask;
import com.fenrelor.auphonicrecorder.utils.ShowcaseHelper;
import com.fenrelor.auphonicrecorder.webservice.FenrelorCustomTab;
import com.fenrelor.auphonicrecorder.webservice.FenrelorUploadActivity;
import com.fenrelor.auphonicrecorder.webservice.FenrelorWebActionProvider;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditFragment extends AudioBaseFragment {

	/**
	 * Refreshed from sessionDB each time the edit_fenrelor item is chosen. When false, that
	 * selection starts the upload activity; when true, no activity is started and only the
	 * provider's haveProduction flag is updated.
	 */
	private boolean haveFenrelorProduction = false;

	/**
	 * Assigned in onCreateOptionsMenu and null until the menu is inflated, which is why
	 * onOptionsItemSelected checks it before use.
	 */
	private FenrelorWebActionProvider fenrelorActionProvider = null;
	
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected. startPlayback,
	 * pausePlayback and setPlaybackPosition check it, so presses before binding completes do
	 * nothing to the player.
	 */
	public PlayService playService;
	public EditWaveformFragment waveformFragment;
	public EditTransportBarFragment transportManager;
	public EditDetailsFragment detailsManager;
	/**
	 * True only between a startPlayback whose play() call returned normally and the next
	 * pausePlayback. The play button uses it to choose between starting and pausing.
	 */
	public boolean isPlaying = false;
	/**
	 * Set in onCreate's external branch just before the file is imported; nothing in this class
	 * clears it.
	 */
	public boolean newExternalFile; // created a new audio-file through external (share) intent
	/**
	 * Created by the share and save menu items, where it supplies the export file name.
	 * onActivityResult deletes its output after the share activity returns.
	 */
	public SessionRenderer renderer = null;
	/**
	 * Kept so onDestroy can cancel a running share and onActivityResult can drop it.
	 */
	protected ShareTask shareTask = null;

	/**
	 * The position the current or last playback started from. Pressing play while playing seeks
	 * back here.
	 */
	public long lastPlaybackStartPosition = 0;
	/**
	 * Cleared by the pause button so the next startPlayback keeps the earlier start instead of
	 * recording the paused spot. For example, play at 10 s, pause at 15 s, then play:
	 * lastPlaybackStartPosition stays 10 s, and the play toggle later returns to 10 s, not 15 s.
	 */
	private boolean addStartPosition = true;

	public EditFragment() {
		super();
		// The layout is handed over in the constructor; onCreateView looks up the three child
		// fragments inside it.
		setContentView(R.layout.fragment_edit);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		App.registerEventHandler(this);
		
		// The activity's intent picks the source. An internal_intent extra set to true means an
		// existing recording whose id arrives as a string extra; anything else is treated as a
		// file from another app.
		Intent intent = getActivity().getIntent();

		boolean internal_intent = false;
		// getExtras() returns null for an intent without extras. The resulting exception is
		// swallowed, which leaves internal_intent false.
		try {
			if (intent.getExtras().getBoolean("internal_intent")) {
				internal_intent = true;
			}
		} catch (Exception e) {
			// ignore any exception here
			// this is just the case of an external intent without a boolean "internal_intent" extra
		}
		
		if (internal_intent) {
			// open existing recording
			int recId = Integer.parseInt(intent.getExtras().getString("recId"));

			// recId must be a decimal integer string, because the parseInt above sits outside any
			// try block.
			sessionDB.openRecording(recId);

			// before we open the edit-view of the recording we have to check if all audio-files are available
			Cursor audioFilesCursor = sessionDB.dbHelper.getAudioFilesAll(recId);
			// With no rows, moveToFirst leaves the cursor after the last row, so the loop body
			// never runs and no dialog appears.
			audioFilesCursor.moveToFirst();
			while (!audioFilesCursor.isAfterLast()){
				File audioFile = new File(audioFilesCursor.getString(audioFilesCursor.getColumnIndex("filename")));
				// Only the first missing file is reported. The break below stops the scan so a
				// single dialog is shown.
				if (!audioFile.exists()) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
					dialogBuilder.setTitle("Could not read audio!");
					dialogBuilder.setMessage(String.format("Unavailable File:\n%s\n\nPlease ensure that the storage device is connected!",audioFile));
					// Not cancelable, so the user can leave only through OK, which closes the
					// activity.
					dialogBuilder.setCancelable(false);
					dialogBuilder.setPositiveButton(
							"OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									getActivity().finish();
								}
							});
					dialogBuilder.show();
					// don't do any more checking
					break;
				}
				audioFilesCursor.moveToNext();
			}
			audioFilesCursor.close();
		} else {
			// open new recording from outside of our app (external intent)
			try {
				// A view intent carries the file as its data URI. When that is null, the shared
				// stream extra is read through ShareCompat instead.
				Uri fileUri = intent.getData();
				if (fileUri == null) {
					// intent was called by app we share with
					fileUri = ShareCompat.IntentReader.from(getActivity()).getStream();
				}

				Log.d(getLogTag(), "External intent for file: " + fileUri);

				// Set before the import, so the flag is true even if newAudioFromFile throws.
				newExternalFile = true;
				// Any exception from reading the URI or importing the file reaches the catch,
				// whose dialog finishes the activity.
				sessionDB.newAudioFromFile(fileUri);
			} catch (Exception e) {
				e.printStackTrace();
				showWrongFileformatDialog();
			}
		}

		// setup PlayService
		Intent serviceIntent = new Intent(getActivity().getApplicationContext(),PlayService.class);
		// Binding goes through the Application object, and onDestroy unbinds through the same
		// object with the same connection. BIND_AUTO_CREATE starts the service if needed. The
		// binder arrives later in onServiceConnected, so playService is still null when onCreate
		// returns.
		getActivity().getApplication().bindService(serviceIntent,playServiceConnection, Context.BIND_AUTO_CREATE);	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes onCreate's work: cancels a pending share, releases the player if bound, unbinds
		// the service and leaves the event bus.
		if (shareTask != null)
			shareTask.cancel(true);
		if (playService != null)
			playService.cleanupPlayer();
		getActivity().getApplication().unbindService(playServiceConnection);
		App.unregisterEventHandler(this);
	}


	@Override
	public void onCreateView(Bundle savedInstanceState) {
		super.onCreateView(savedInstanceState);

		// The casts assume these layout ids hold these fragment types.
		waveformFragment = (EditWaveformFragment) getChildFragmentManager().findFragmentById(R.id.EditWaveformFragment);
		transportManager = (EditTransportBarFragment) getChildFragmentManager().findFragmentById(R.id.EditTransportBarFragment);
		detailsManager = (EditDetailsFragment) getChildFragmentManager().findFragmentById(R.id.EditDetailsFragment);

		// The transport bar starts from the fragment's current isPlaying value rather than a fixed
		// state.
		transportManager.setPlaybackState(isPlaying);

		// setup UI-callbacks
		ui.id(R.id.add_action).getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				transportManager.show(EditTransportBarFragment.ADD_ACTION);
			}
		});

		// The play button is a toggle. While playing, it pauses and rewinds: start at 30 s, press
		// again at 42 s, and the position returns to 30 s.
		ui.id(R.id.play_button).getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isPlaying) {
					startPlayback();
				} else {
					pausePlayback();
					// set playback position back to the position where the play button was hit last
					setPlaybackPosition(lastPlaybackStartPosition);
				}
			}
		});

		// Both selection-bar play buttons forward to the main play button, so they share its
		// toggle and rewind logic.
		ui.id(R.id.play_button_selection).getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ui.id(R.id.play_button).getView().callOnClick();
			}
		});

		ui.id(R.id.play_button_selection2).getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ui.id(R.id.play_button).getView().callOnClick();
			}
		});

		// Unlike the play toggle, this pause keeps the current position.
		ui.id(R.id.pause_button).getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPlaying) {
					pausePlayback();
					addStartPosition = false;
				}
			}
		});

		ui.id(R.id.start_selection).getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				transportManager.show(EditTransportBarFragment.FINISH_SELECTION);
			}
		});

		ui.id(R.id.add_marker).getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The marker is placed at the current playback position, and its edit dialog opens
				// at once with the new id.
				long markerID = addChapterMarker(currentPosuSec);
				showEditMarkerDialog(markerID, true);
				transportManager.showDefault();				
			}
		});

		ui.id(R.id.paste_audio).getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pasting changes the session's audio, so the player, waveform and markers are
				// rebuilt.
				CopyPaster.pasteAudio(sessionDB, currentPosuSec);
				reInitPlayer();
			}
		});

		ui.id(R.id.add_silence).getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddSilenceDialog();	
			}
		});

		// The three finish buttons close the selection begun at transportManager.selectionStart.
		// They run from that start to the current position, from zero to that start, or from that
		// start to the session length.
		ui.id(R.id.finish_selection).getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addSelection(transportManager.selectionStart, currentPosuSec);
			}
		});
		
		ui.id(R.id.finish_selection_tostart).getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addSelection(0, transportManager.selectionStart);
			}
		});

		ui.id(R.id.finish_selection_toend).getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addSelection(transportManager.selectionStart, sessionDB.curLengthuSec);
			}
		});

		ui.id(R.id.copy_selection).getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copying leaves the audio unchanged, so only the bar returns to its default; no
				// player reload is needed.
				CopyPaster.copySelection(sessionDB);
				transportManager.showDefault();
			}
		});

		ui.id(R.id.cut_selection).getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cutting removes audio, so the player and views are rebuilt.
				sessionDB.cutCurrentSelection();
				reInitPlayer();
			}
		});

		ui.id(R.id.edit_volumeeffects).getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				detailsManager.showOrHide(EditDetailsFragment.VOLUME_EFFECTS);	
			}
		});
	}
	
	/**
	 * With no thread mode given, EventBus runs this on the thread that posted the event.
	 * onPlaybackFinished instead asks for the main thread because it updates the UI.
	 */
	@Subscribe
	public void onPlaybackStopped(PlaybackStoppedEvent event) {
		// A pause keeps the position the player reached, the one the waveform shows.
		currentPosuSec = event.getSessionPlayer().getCurrentPosition();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPlaybackFinished(PlaybackFinishedEvent event) {
		// At the end of playback the player is paused and rewound. It goes to the selection start
		// when a selection exists (curSelectionEnd above zero), otherwise to the session start.
		pausePlayback();

		if(sessionDB.curSelectionEnd > 0) {
			setPlaybackPosition(sessionDB.curSelectionStart);
		}
		else {
			setPlaybackPosition(0);
		}
	}

	@Override
	public void onResume() {
		try {
			// If the base onResume throws, the rest is skipped, so neither the waveform init nor
			// the list click handler runs.
			super.onResume();
		}
		catch(Exception e) {
			return;
		}
		
		waveformFragment.init(sessionDB);

		// set click handler to trigger the edit selection events 
		markerListview.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int clickType = -1;
				boolean haveAudioFile = false;

				try {
					// A missing or non-integer tag makes this line throw, leaving clickType at -1.
					// A marker is then loaded but no selection branch matches, so only chapter
					// markers seek.
					clickType = (int) view.getTag();
					if (clickType == MarkerAdapter.FILE_START_TIME 
							|| clickType == MarkerAdapter.FILE_END_TIME
							|| clickType == MarkerAdapter.FILE_TITLE) {
						haveAudioFile = true;
					}
				} catch (Exception e) {
					// no click type stored in the view
					clickType = -1;
				}

				// get marker info
				Cursor c;
				long cID;
				long cTime;
				long cType;
				long endTime;
				try {
					if (!haveAudioFile) {
						c = sessionDB.dbHelper.getMarker(id);
						c.moveToFirst();
						cID =  c.getLong(c.getColumnIndexOrThrow("_id"));
						cTime =  c.getLong(c.getColumnIndexOrThrow("start"));
						cType =  c.getInt(c.getColumnIndexOrThrow("type"));
						endTime =  c.getLong(c.getColumnIndexOrThrow("end"));
					} else {
						c = sessionDB.dbHelper.getAudioFile(id);
						c.moveToFirst();
						cID =  c.getLong(c.getColumnIndexOrThrow("_id"));
						cTime =  c.getLong(c.getColumnIndexOrThrow("timeline_pos"));
						long fileStart = c.getLong(c.getColumnIndexOrThrow("start"));
						long fileEnd = c.getLong(c.getColumnIndexOrThrow("end"));
						// An audio-file row stores its timeline position and a start/end range
						// within the file, so its timeline end is position plus played length. For
						// example, timeline_pos 5 s with start 2 s and end 9 s ends at 12 s.
						endTime = cTime + (fileEnd - fileStart);
						// -1 matches neither marker type; audio files return before the type
						// checks anyway.
						cType =  -1;
					}

				} catch (Exception e) { return; } // marker or audio-file not found						
				c.close();

				// go to audio-file positions
				if (haveAudioFile) {
					// The title and the start time both jump to where the file begins on the
					// timeline.
					if (clickType == MarkerAdapter.FILE_START_TIME || clickType == MarkerAdapter.FILE_TITLE) {
						setPlaybackPosition(cTime);
					} else if (clickType == MarkerAdapter.FILE_END_TIME) {						
						setPlaybackPosition(endTime);
					}
					return;
				}

				// handle selections
				if (cType == FenrelorDbContract.Marker.TYPE_SELECTION) {
					if (clickType == MarkerAdapter.SELECTION_START_TIME) {
						setPlaybackPosition(cTime);
					} else if (clickType == MarkerAdapter.SELECTION_END_TIME) {						
						setPlaybackPosition(endTime);
					} else if (clickType == MarkerAdapter.SELECTION_TITLE) {
						// Clicking a selection's title makes it current. The player seeks to its
						// start, the bar switches to selection actions, the range and id go to
						// sessionDB, and the waveform is redrawn.
						setPlaybackPosition(cTime);
						transportManager.show(EditTransportBarFragment.SELECTION_ACTION);
						sessionDB.setSelection(cTime, endTime, cID);
						waveformFragment.invalidateWaveform();

						// open volume-effects dialog if volume points available
						if (sessionDB.dbHelper.haveVolumeEffect(cID))
							detailsManager.showOrHide(EditDetailsFragment.VOLUME_EFFECTS);
					}					 
				} else if (cType == FenrelorDbContract.Marker.TYPE_CHAPTER) {
					// chapter marker
					setPlaybackPosition(cTime);					
				}

			}
		});

	}


	/**
	 * setupPlayer needs sessionDB, which onCreate opens or fills before it starts the binding.
	 */
	private ServiceConnection playServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Log.v("PlayServiceConnection","onServiceConnected");
			PlayService.LocalBinder b = (PlayService.LocalBinder) binder;
			playService = b.getService();
			playService.setupPlayer(sessionDB);
		}

		// Android calls this when the connection is lost unexpectedly, not on unbind. Clearing the
		// field turns later playback calls into no-ops.
		public void onServiceDisconnected(ComponentName arg0) {
			Log.v("PlayServiceConnection","onServiceDisconnected");
			playService = null;
		}
	};
	
	/**
	 * Shown when an external file cannot be imported. The only way out is OK, which finishes the
	 * activity because no recording is open.
	 */
	private void showWrongFileformatDialog() {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
		builder1.setMessage("Unfortunately we cannot open the selected file.");
		builder1.setCancelable(false);
		builder1.setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						getActivity().finish();
					}
				});

		AlertDialog alert11 = builder1.create();
		alert11.show();	
	}

	@Override
	/** init PlayService, pause playback and update views */
	protected void reInitPlayer() {
		// playService is used without a null check here, so every caller of reInitPlayer relies on
		// the service already being bound.
		transportManager.showDefault();
		playService.reloadAudioFiles();
		pausePlayback();

		waveformFragment.updatePeakFiles();

		updateMarkerAdapter();
	}

	@Override
	public void cutSelection(View view) {

		// Runs the same steps as the cut button, reached through the base-class override.
		sessionDB.cutCurrentSelection();
		
		reInitPlayer();
	}

	public void addSelection(long startTime, long stopTime) {
		
		// A zero-length range is rejected with a toast. Otherwise the selection is stored, listed,
		// sought to, made current and drawn.
		if (startTime == stopTime) {
			String s = "End position must be different from start position!";
			Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
		} else {
			// The returned marker id is passed to setSelection to tie the current selection to the
			// stored marker.
			long cID = sessionDB.addSelection(startTime,stopTime,null);
			updateMarkerAdapter();
			setPlaybackPosition(startTime);
			transportManager.show(EditTransportBarFragment.SELECTION_ACTION);
			sessionDB.setSelection(startTime, stopTime, cID);
			waveformFragment.invalidateWaveform();
		}
	}

	@Override
	protected void updateMarkerAdapter() {
		super.updateMarkerAdapter();

		// update marker view
		waveformFragment.invalidateWaveform();

	}

	public void startPlayback() {
		Log.d(getLogTag(), "startPlayback");

		if(playService != null) {
			
			// startPlayback records the start only when the previous stop came from the play
			// toggle or playback end, not the pause button. The flag is reset at once for the next
			// time.
			if (addStartPosition) {
				lastPlaybackStartPosition = currentPosuSec;
			} else {
				addStartPosition = true;
			}

			try {
				playService.play();
			}
			catch(Exception e) {
				e.printStackTrace();
				return;
			}
		}
		else {
			return;
		}

		// Reached only when a service is bound and play() returned without throwing; otherwise the
		// state stays paused.
		isPlaying = true;

	}

	public void pausePlayback() {
		Log.d(getLogTag(), "pausePlayback");
		// isPlaying is cleared even when no service is bound.
		isPlaying = false;

		if(playService != null) {
			playService.pause();
		}
	}
	
	public void setPlaybackPosition(long posuSec) {
		if(playService != null) {
			playService.seekTo(posuSec);
			// The stored position changes only when a seek was sent. With no service, both the
			// player and currentPosuSec stay as they were.
			currentPosuSec = posuSec;
		}
	}

	@Override
	public void updateWaveformScalerValues() {
		waveformFragment.updateScalerValues();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_edit, menu);
		MenuItem menuItem = menu.findItem(R.id.edit_fenrelor);
		// The action provider is taken from the edit_fenrelor item so its haveProduction flag can
		// be updated when that item is chosen.
		fenrelorActionProvider = (FenrelorWebActionProvider) MenuItemCompat.getActionProvider(menuItem);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The ids 323, 324 and 325 below are compared as literal numbers, not resource ids.
		int id = item.getItemId();

		if (id == android.R.id.home) {
			getActivity().onBackPressed();
		} else if (id == R.id.edit_title) {
			showEditTitleDialog();
		} else if (id == R.id.edit_fenrelor) {
			// Availability is checked at the time of the tap. If there is no result yet, the
			// upload activity opens for this session; if there is, nothing is started and true is
			// still returned.
			haveFenrelorProduction = sessionDB.isFenrelorResultAvailable();
			if (fenrelorActionProvider != null) {
				fenrelorActionProvider.haveProduction = haveFenrelorProduction;
			}

			if (!haveFenrelorProduction) {
				// open upload activity
				Intent fenrelorIntent = new Intent(getActivity(), FenrelorUploadActivity.class);
				fenrelorIntent.putExtra("recId", sessionDB.curSessionID);
				startActivity(fenrelorIntent);
			}
		} else if (id == 324) {
			// show edit page of the production
			new FenrelorCustomTab(getContext()).show(sessionDB.getEditPage());
		} else if (id == 323) {
			// show result page of the production
			new FenrelorCustomTab(getContext()).show(sessionDB.getResultPage());
		} else if (id == 325) {
			// process again
			Intent fenrelorIntent = new Intent(getActivity(), FenrelorUploadActivity.class);
			fenrelorIntent.putExtra("recId", sessionDB.curSessionID);
			startActivity(fenrelorIntent);
		} else if (id == R.id.edit_share) {
			// The renderer is built first only so the dialog can name the export file. The render
			// and share happen in ShareTask after the user confirms.
			renderer = new SessionRenderer(sessionDB, false, true);

			String msg = "Render and share the current audio session to:<br>";
			msg += "<em>" + renderer.exportFile.getName() + "</em>";

			AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
			builder1.setTitle("Share");
			builder1.setMessage(Html.fromHtml(msg));
			builder1.setCancelable(true);
			builder1.setPositiveButton(
					"Share",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							shareTask = new ShareTask(EditFragment.this);
							shareTask.execute();
						}
					});
			builder1.setNegativeButton(
					"Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			AlertDialog alert11 = builder1.create();
			alert11.show();
		} else if (id == R.id.edit_render_file) {
			// Here the renderer only supplies the file name and directory for the message. The
			// save itself is done by RenderService, which receives only the session id.
			renderer = new SessionRenderer(sessionDB, false, false);

			String msg = "Render and save audio session to file:<br>";
			msg += "<em>" + renderer.exportFile.getName() + "</em>";
			msg += "<br><br>Located in directory:<br>";
			msg += "<em>" + renderer.exportFile.getParent() + "</em>";

			AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
			builder1.setTitle("Save to File");
			builder1.setMessage(Html.fromHtml(msg));
			builder1.setCancelable(true);
			builder1.setPositiveButton(
					"Save",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(getActivity(), RenderService.class);
							intent.putExtra("recId", sessionDB.curSessionID);
							getActivity().startService(intent);
						}
					});
			builder1.setNegativeButton(
					"Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			AlertDialog alert11 = builder1.create();
			alert11.show();
		} else if (id == R.id.edit_delete) {
			String msg = "Permanently delete " + sessionDB.curTitle + "?";

			AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
			builder1.setMessage(msg);
			builder1.setCancelable(true);
			builder1.setPositiveButton(
					"Delete",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The recording is deleted and the activity finished, so this screen
							// does not remain open on a deleted session.
							sessionDB.deleteRecording(sessionDB.curSessionID);
							dialog.cancel();
							getActivity().finish();
						}
					});
			builder1.setNegativeButton(
					"Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			AlertDialog alert11 = builder1.create();
			alert11.show();
		} else if (id == R.id.edit_restore) {
			// Restoring replaces the audio files, so the player, waveform and markers are rebuilt.
			sessionDB.restoreInitialAudioFile();
			reInitPlayer();
		} else if (id == R.id.edit_tips) {
			ShowcaseHelper.presentShowcaseHelpSequence(getActivity(), ui);
		} else {
			// Unhandled ids go to the base class; every branch above reports the item as handled.
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// back from the share intent
		if (requestCode == ShareTask.SHAREACT_CODE) {
			Log.d(getLogTag(), "Back from Share Intent");
			if (renderer != null)
				renderer.deleteOutputFile();
			shareTask = null;
		}
	}

}

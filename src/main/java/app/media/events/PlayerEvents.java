/*
 * Sink class for COM player events under com4j, with each handler bound by its dispatch ID from 1
 * to 10. Library, track, playback and volume notifications each arrive on their own method.
 * Subclasses override the handlers they need.
 */
package app.media.events;

import media.ChangeReason;

import com4j.DISPID;
import com4j.IID;

@IID("{5846EB78-317E-4B6F-B0C3-11EE8C8FEEF2}")
public abstract class PlayerEvents {
	// Methods:
	@DISPID(1)
	public void onLibraryChanged(
			Object deletedObjectIDs,
			Object changedObjectIDs) {
		// A handler that is called without being overridden throws UnsupportedOperationException
		// instead of being silently ignored.
		throw new UnsupportedOperationException();
	}

	@DISPID(2)
	public void onTrackAdded(
			Object iTrack) {
		throw new UnsupportedOperationException();
	}

	@DISPID(3)
	public void onTrackDeleted(
			Object iTrack) {
		throw new UnsupportedOperationException();
	}

	@DISPID(4)
	public void onTrackUpdated(
			Object iTrack) {
		throw new UnsupportedOperationException();
	}

	@DISPID(5)
	public void onStart() {
		throw new UnsupportedOperationException();
	}

	@DISPID(6)
	public void onStop(
			ChangeReason reason) {
		throw new UnsupportedOperationException();
	}

	@DISPID(7)
	public void onPause() {
		throw new UnsupportedOperationException();
	}

	@DISPID(8)
	public void onPlay() {
		throw new UnsupportedOperationException();
	}

	@DISPID(9)
	public void onResume() {
		throw new UnsupportedOperationException();
	}

	@DISPID(10)
	public void onVolumeChanged(
			int newVolume) {
		throw new UnsupportedOperationException();
	}

}

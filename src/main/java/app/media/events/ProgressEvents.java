/*
 * Sink class for COM progress events, with dispatch ID 1 for progress updates and 2 for
 * completion; subclasses override the handlers they need.
 */
package app.media.events;

import com4j.DISPID;
import com4j.IID;

@IID("{5C47A705-8E8A-45A1-9EED-71C993F0BF60}")
public abstract class ProgressEvents {
	// Methods:
	@DISPID(1)
	public void onProgress(
			String trackName,
			int progressValue,
			int maxProgressValue) {
		// Any call that reaches this body without an override throws.
		throw new UnsupportedOperationException();
	}

	@DISPID(2)
	public void onComplete() {
		throw new UnsupportedOperationException();
	}

}

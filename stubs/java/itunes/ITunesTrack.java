// Stand-in for an iTunes COM track on Windows: the rating set on it is logged.
package itunes;

import rennoren.Log;

public class ITunesTrack {
    private final String persistentId;

    public ITunesTrack(String persistentId) {
        this.persistentId = persistentId;
    }

    public void setRating(int rating) {
        Log.logInfo("iTunes stand-in: track " + persistentId + " rated " + rating);
    }
}

// Stand-in for iTunes' COM application object on Windows: connecting only logs.
package app.media;

import rennoren.Log;

public class ITunesApplication {
    public void connect() {
        Log.logInfo("iTunes stand-in: connected");
    }

    public ITunesLibrary getLibrary() {
        return new ITunesLibrary();
    }
}

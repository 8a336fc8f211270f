// Stand-in for iTunes' COM library object on Windows.
package app.media;

public class ITunesLibrary {
    public ITunesMasterPlaylist getMasterPlaylist() {
        return new ITunesMasterPlaylist();
    }
}

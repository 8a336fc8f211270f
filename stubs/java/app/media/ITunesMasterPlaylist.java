// Stand-in for iTunes' COM master playlist on Windows: hands back a track for the persistent id
// asked, given as its high and low 32 bits.
package app.media;

import itunes.ITunesTrack;

public class ITunesMasterPlaylist {
    public ITunesTrack findTrack(int highBits, int lowBits) {
        return new ITunesTrack(String.format("%08X%08X", highBits, lowBits));
    }
}

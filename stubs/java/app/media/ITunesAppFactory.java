// Stand-in for iTunes' COM interface on Windows (a host program this machine lacks): it lets
// RateItemHandler's Windows branch run. Not the real COM bridge.
package app.media;

public class ITunesAppFactory {
    public static ITunesApplication create() {
        return new ITunesApplication();
    }
}

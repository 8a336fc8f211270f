/*
 * Creates each request handler once, hands it the application through init, and registers it with
 * the router. Registration order matters: the router keeps patterns in insertion order and
 * dispatches to the first pattern that matches the whole URI. So when several patterns match a
 * URI, the handler listed earlier wins. Handler instances are reused across requests, with the
 * router setting per-request state on them.
 */
package rennoren.web;

import rennoren.RennoRenApp;
import rennoren.servlet.handlers.AddITunesDjHandler;
import rennoren.servlet.handlers.AlbumCoverHandler;
import rennoren.servlet.handlers.AlbumSongsHandler;
import rennoren.servlet.handlers.AlbumsForArtistHandler;
import rennoren.servlet.handlers.AllPlaylistsHandler;
import rennoren.servlet.handlers.ArtistsForGenreHandler;
import rennoren.servlet.handlers.AuthenticateHandler;
import rennoren.servlet.handlers.BaseHandler;
import rennoren.servlet.handlers.ClearItunesDjHandler;
import rennoren.servlet.handlers.DeleteGroupHandler;
import rennoren.servlet.handlers.DeleteUserHandler;
import rennoren.servlet.handlers.DownloadPlaylistHandler;
import rennoren.servlet.handlers.DownloadSongHandler;
import rennoren.servlet.handlers.GenresHandler;
import rennoren.servlet.handlers.GroupDataHandler;
import rennoren.servlet.handlers.GroupsHandler;
import rennoren.servlet.handlers.LogoutHandler;
import rennoren.servlet.handlers.MainPage;
import rennoren.servlet.handlers.PlayNextQueueAction;
import rennoren.servlet.handlers.PlaylistAjaxAction;
import rennoren.servlet.handlers.PlaylistLinkAction;
import rennoren.servlet.handlers.PlaylistLinkHandler;
import rennoren.servlet.handlers.PlaylistsHandler;
import rennoren.servlet.handlers.RandomSongHandler;
import rennoren.servlet.handlers.RateItemHandler;
import rennoren.servlet.handlers.SaveGroupHandler;
import rennoren.servlet.handlers.SaveUserHandler;
import rennoren.servlet.handlers.SearchHandler;
import rennoren.servlet.handlers.SearchSortedHandler;
import rennoren.servlet.handlers.SongLinkHandler;
import rennoren.servlet.handlers.SongStreamHandler;
import rennoren.servlet.handlers.SoundManagerSwfAction;
import rennoren.servlet.handlers.TestHandler;
import rennoren.servlet.handlers.UserDataHandler;
import rennoren.servlet.handlers.UsersHandler;

public class ActionRegistry {

    private RennoRenApp app;
    private RequestRouter router;

    public ActionRegistry(RennoRenApp app, RequestRouter router) {
        this.app = app;
        this.router = router;
    }

    /**
     * Moving a handler in this list changes which handler wins a URI that several patterns match.
     * New handlers should be placed with that in mind.
     */
    public void registerAll() {
        register(new SongStreamHandler());
        register(new AlbumCoverHandler());
        register(new DownloadSongHandler());
        register(new DownloadPlaylistHandler());
        register(new SoundManagerSwfAction());
        register(new TestHandler());
        register(new AddITunesDjHandler());
        register(new PlaylistLinkAction());
        register(new PlaylistAjaxAction());
        register(new PlayNextQueueAction());
        register(new AlbumSongsHandler());
        register(new SearchSortedHandler());
        register(new SearchHandler());
        register(new GenresHandler());
        register(new ArtistsForGenreHandler());
        register(new AlbumsForArtistHandler());
        register(new MainPage());
        register(new AuthenticateHandler());
        register(new LogoutHandler());
        register(new GroupsHandler());
        register(new UsersHandler());
        register(new GroupDataHandler());
        register(new UserDataHandler());
        register(new SaveGroupHandler());
        register(new SaveUserHandler());
        register(new DeleteGroupHandler());
        register(new DeleteUserHandler());
        register(new RateItemHandler());
        register(new ClearItunesDjHandler());
        register(new AllPlaylistsHandler());
        register(new PlaylistLinkHandler());
        register(new SongLinkHandler());
        register(new PlaylistsHandler());
        register(new RandomSongHandler());
    }

    /**
     * init runs before router registration, so the handler already holds the application before it
     * can be dispatched. The router compiles getPattern() at this point, so the pattern must
     * already be fixed here.
     */
    private void register(BaseHandler action) {
        action.init(this.app);
        router.register(action);
    }
}

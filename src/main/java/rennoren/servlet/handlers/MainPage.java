/*
 * Renders the player's start page as HTML and returns it in a JSON reply under the key html.
 * handle works out from the matched path whether only the login view is wanted, sets the genre
 * label limit, and calls buildMainTemplate. That method loads a desktop or mobile template from
 * the classpath and fills its brace placeholders one by one with String.replace. The order is:
 * labels when a template is read, then user links, settings-driven script tags and flags, the
 * starting playlist and page, the playlist and genre lists, the footer, and last the separately
 * read player template. Each replace substitutes every literal occurrence, so markup that carries
 * its own placeholders must be filled before or after the step that inserts it.
 */
package rennoren.servlet.handlers;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

import app.error.Json;
import app.error.WrappedException;
import rennoren.Log;
import rennoren.Settings;
import rennoren.Track;
import rennoren.library.AccessFilter;
import rennoren.library.SongLibrary;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;

public class MainPage extends JsonHandler {
    
    /**
     * Page length used to turn a random track index into a 1-based page number and an offset
     * within that page.
     */
    public static final int PAGE_SIZE = 20;
    
    /**
     * Character limit for genre labels. handle sets it before each build, and both
     * buildGenreOptions and the {maxLengthFilters} placeholder read it. It starts at 0, so
     * building without setting it first cuts every non-empty genre label down to just the
     * ellipsis.
     */
    private int maxGenreLength;

    @Override
    public String getPattern() {
        // Matches / or /login; capture group 1 is the optional login segment.
        return "/(login)?";
    }
    
    @Override
    public boolean requiresAuthentication() {
        // With the regex from getPattern, group 1 is null on / and holds login on /login, so only
        // the plain root path requires authentication.
        return matcher.group(1) == null;
    }
    
    @Override
    public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
        // genre labels longer than this are truncated
        maxGenreLength = 25;

        // The login flag is the inverse of requiresAuthentication, so /login yields a page whose
        // playlists, genres and player are hidden. No extras are passed, so the playlist comes
        // from settings and the search string is empty.
        String contents = buildMainTemplate(request, !requiresAuthentication(), false);
        
        Json html = new Json();
        // The whole rendered page travels as one string field of the JSON body.
        html.put("html", contents);
        
        return new JsonReply(JsonReply.ReplyCode.OK, html);
    }

    /**
     * Builds the main page HTML from the desktop or mobile template.
     */
    protected String buildMainTemplate(HttpServletRequest request, boolean onlyLogin, boolean playITunesDj, String... extras) {
        // readTemplate has already replaced the shared label placeholders in whichever template is
        // chosen.
        String mainTemplate = readTemplate( isMobile( request ) ? "/rennoren/resources/mobile.html" : "/rennoren/resources/mainTemplate.html" );
        
        // User links are filled first, so the welcome, profile, user management, login and logout
        // placeholders are settled before any other step.
        mainTemplate = applyUserLinks(request, mainTemplate, onlyLogin);
        
        // append pulp version, year
        mainTemplate = mainTemplate.replace("{version}", getApp().getVersion());
        // Current year in the default time zone, inserted as plain digits.
        mainTemplate = mainTemplate.replace("{year}", new Integer(Calendar.getInstance().get(Calendar.YEAR)).toString());
        
        mainTemplate = mainTemplate.replace("{baseDir}", baseDir);
        mainTemplate = mainTemplate.replace("{isMobile}", isMobile( request ) ? "true" : "false" );
        
        // language
        mainTemplate = mainTemplate.replace("{lang}", "en");

        // Any DEV value other than false selects the development branch. That branch adds the YUI
        // logger, leaves libraries uncombined and loads unminified scripts; the production branch
        // combines YUI files and uses the -min suffix and minified scripts.
        if (Settings.getSetting(Settings.Directive.DEV).equals("false")) {
            // server
            mainTemplate = mainTemplate.replace("{YUILocation}", "yui.yahooapis.com/2.7.0/build");
            
            mainTemplate = mainTemplate.replace("{combineYUILibs}", "true");
                                       
            mainTemplate = mainTemplate.replace("{YUIDebugFilter}", "");
            
            // don't load YUI logger
            mainTemplate = mainTemplate.replace("{YUILogger}", "");
            
            // Get minimized files
            mainTemplate = mainTemplate.replace("{compressedSuffix}", "-min");
            
            mainTemplate = mainTemplate.replace("{pulpLib}", "<script type=\"text/javascript\" src=\"/assets/javascripts/v2.0.0/pulp.min.js\"></script>");
            // The user management script tag is emitted only for admin groups; other groups get an
            // empty string.
            mainTemplate = mainTemplate.replace("{userManagementLib}", (user.getGroup().isAdmin()) ? "<script type=\"text/javascript\" src=\"/assets/javascripts/v2.0.0/user_management.min.js\"></script>" : "");            
        } else {
            // server
            mainTemplate = mainTemplate.replace("{YUILocation}", "yui.yahooapis.com/2.7.0/build");
            // YUI logger lib
            mainTemplate = mainTemplate.replace("{YUILogger}", ", \"logger\""); 
            mainTemplate = mainTemplate.replace("{combineYUILibs}", "false");            
            mainTemplate = mainTemplate.replace("{YUIDebugFilter}", "");
            mainTemplate = mainTemplate.replace("{compressedSuffix}", "");
            
            mainTemplate = mainTemplate.replace("{pulpLib}", "<script type=\"text/javascript\" src=\"/assets/javascripts/v2.0.0/pulp.js\"></script>");
            mainTemplate = mainTemplate.replace("{userManagementLib}",  (user.getGroup().isAdmin()) ? "<script type=\"text/javascript\" src=\"/assets/javascripts/v2.0.0/user_management.js\"></script>" : "");
        }
        
        // The same limit buildGenreOptions truncates with, handed to the client as a number.
        mainTemplate = mainTemplate.replace("{maxLengthFilters}", Integer.toString(maxGenreLength));
        // logged in user name
        mainTemplate = mainTemplate.replace("{username}", user.getGroup().isAnonymous() ? "" : StringEscapeUtils.escapeJavaScript(user.getUsername()));
        
        // whether the user may rate songs
        mainTemplate = mainTemplate.replace("{canRate}", (user.getGroup().canRate()) ? "true" : "false");
        
        mainTemplate = mainTemplate.replace("{canDownload}", (user.getGroup().canDownload()) ? "true" : "false");    

        // The same fixed id that buildSpecialPlaylists gives the DJ entry and that the
        // playITunesDj branch selects.
        mainTemplate = mainTemplate.replace("{iTunesDjPlaylistPersistentId}", "DJ");

        // Should autoplay the first song
        mainTemplate = mainTemplate.replace("{playFirstSong}", (onlyLogin) ? "false" : (Settings.getSetting(Settings.Directive.START_PLAYING).equals("true") || playITunesDj) ? "true" : "false");
        
        // If shuffle should be enabled
        mainTemplate = mainTemplate.replace("{shuffleOn}", (Settings.getSetting(Settings.Directive.START_SHUFFLE).equals("true")) ? "true" : "false");

        // if repeat should be enabled
        mainTemplate = mainTemplate.replace("{repeatOn}", (Settings.getSetting(Settings.Directive.START_REPEAT).equals("true")) ? "true" : "false");

        // Default playlist ID to show/play
        String playlistId = "MASTER";
    
        // Used to resolve the default playlist's name and to load songs for the random start
        // below.
        SongLibrary db = getApp().getLibrary();
        
        // Precedence: the DJ flag, then a non-blank extras[0] as an explicit id, then the
        // DEFAULT_PLAYLIST setting, and MASTER otherwise.
        if (playITunesDj) {
            playlistId = "DJ";
        } else if (extras.length > 0 && !StringUtils.isBlank(extras[0])) {
            // An id from extras[0] is used as given; the access check below runs only in the
            // settings branch.
            playlistId = extras[0];
        } else if (Settings.getSetting(Settings.Directive.DEFAULT_PLAYLIST) != null) {
            // The setting holds a display name, so the first entry whose value equals it supplies
            // the id. With no match the id stays MASTER, and the access check then applies to
            // MASTER.
            for (Map.Entry<String, String> playlist : db.getPlaylistNames().entrySet()) {
                if (playlist.getValue().equals(Settings.getSetting(Settings.Directive.DEFAULT_PLAYLIST))) {
                    playlistId = playlist.getKey();
                    break;
                }
            }

            // fall back to MASTER if the user may not access the default playlist
            AccessFilter accessFilter = getApp().getMusicDb(user.getGroup());
            // No access to this id sends the page back to MASTER.
            if (!accessFilter.hasAccessToPlaylist(playlistId)) {
                playlistId = "MASTER";
            }
        }
        
        // Escaped with JavaScript string rules, since ids can come from request extras or
        // settings.
        mainTemplate = mainTemplate.replace("{playlistId}", StringEscapeUtils.escapeJavaScript(playlistId));

        // Check if shuffle and autoplay are enabled
        if (Settings.getSetting(Settings.Directive.START_SHUFFLE).equals("true") && Settings.getSetting(Settings.Directive.START_PLAYING).equals("true")) {
            // Runs only when both the shuffle and autoplay settings are true. The chosen
            // playlist's songs, loaded for this session id, set the range for a random starting
            // track.
            List<Track> playlist = db.getPlaylistSongs(playlistId, request.getSession().getId());

            // Find random song to start at
            int nextItemNumber = (int) Math.floor(Math.random() * playlist.size());

            // Find page on which that item would be
            int targetPage = (int) Math.floor(nextItemNumber / PAGE_SIZE) + 1;

            // Find index that should be played on initial page load
            int indexPendingToPlay = nextItemNumber - ((targetPage - 1) * PAGE_SIZE);

            // Tell the client which page to render initially and which index to play
            mainTemplate = mainTemplate.replace("{indexPendingToPlay}", Integer.toString(indexPendingToPlay));
            // Example: with 95 songs and Math.random() returning 0.5, the index is 47. Integer
            // division 47 / 20 gives 2, so the page is 3 and the offset is 47 - 40 = 7. An empty
            // playlist gives index 0, page 1 and offset 0.
            mainTemplate = mainTemplate.replace("{initialPage}", Integer.toString(targetPage));
        } else {
            // The literal false stands in for a number to tell the client there is no pending
            // start.
            mainTemplate = mainTemplate.replace("{indexPendingToPlay}", "false");
            mainTemplate = mainTemplate.replace("{initialPage}", "false");
        }

        // extras[1], when present, is inserted as the search string with JavaScript escaping, even
        // if extras[0] was blank.
        if (extras.length > 1) {
            mainTemplate = mainTemplate.replace("{searchString}", StringEscapeUtils.escapeJavaScript(extras[1]));
        } else {
            mainTemplate = mainTemplate.replace("{searchString}", "");
        }

        // default song timeout length shown
        mainTemplate = mainTemplate.replace("{timeout}", Settings.getSetting(Settings.Directive.SONG_TIMEOUT));

        // indicates whether login data/link have been requested
        mainTemplate = mainTemplate.replace("{onlyLogin}", (onlyLogin) ? "true" : "false");

        // set main block style and what should be shown in those blocks
        mainTemplate = mainTemplate.replace("{mainblockStyle}", (onlyLogin) 
                ? "style=\"height:250px; padding-top:30px; padding-left:100px\"" 
                        : "");
        // The login-only page leaves the playlist and genre lists empty, which also skips the
        // library and access-filter queries those builders make.
        mainTemplate = mainTemplate.replace("{playLists1}", (onlyLogin) ? "" : buildSpecialPlaylists());
        mainTemplate = mainTemplate.replace("{playLists2}", (onlyLogin) ? "" : buildUserPlaylists());
        mainTemplate = mainTemplate.replace("{genreOptions}", (onlyLogin) ? "" : buildGenreOptions());
    
        // Get default footer
        String footerHTML = bundle.getString("MainPage.footer1") + "<br /><br /> " + bundle.getString("MainPage.footer2");
        // Override with the configured footer file if one is set
        String footer = Settings.getSetting(Settings.Directive.FOOTER);
        // FOOTER holds a file path. The file is read line by line and each line gets the platform
        // line separator appended.
        if (StringUtils.isNotBlank(footer)) {
            try {
                StringBuilder footerBuilder = new StringBuilder();
                // FileReader decodes with the platform default charset. A missing file raises
                // FileNotFoundException, an IOException caught below.
                BufferedReader input =  new BufferedReader(new FileReader(footer));
                try {
                    String line = null; //not declared within while loop
                    while (( line = input.readLine()) != null) {
                        footerBuilder.append(line);
                        footerBuilder.append(System.getProperty("line.separator"));
                    }
                    // footerHTML changes only after the whole file has been read, so a failure
                    // part way through keeps the bundle footer.
                    footerHTML = footerBuilder.toString();
                }
                finally {
                    input.close();
                }
            } catch (IOException ex) {
                // The failure is only logged; the page still renders with the default footer.
                Log.logWarn("Footer file " + footer + " could not be read");
            }        
        }
        
        mainTemplate = mainTemplate.replace("{footerHTML}", footerHTML);
        // The main template's {display} is filled before the player is inserted, so the player's
        // own {display} has to be filled in playerTemplate directly.
        mainTemplate = mainTemplate.replace("{display}", (onlyLogin) ? "none" : "block");
        
        String playerTemplate;
        // Goes through readTemplate too, so the player markup also gets its labels replaced.
        playerTemplate = readTemplate("/rennoren/resources/player.html");
        // Uses the same rule as the main template: hidden on the login-only page, shown otherwise.
        playerTemplate = playerTemplate.replace("{display}", (onlyLogin) ? "none" : "block");
        // if not in development mode, use the minified sound manager library
        if (Settings.getSetting(Settings.Directive.DEV).equals("false")) {
            // Follows the same DEV test as above: the no-debug minified SoundManager build in
            // production, the full build otherwise.
            mainTemplate = mainTemplate.replace("{soundManagerLib}", "<script type=\"text/javascript\" src=\"/assets/javascripts/v2.0.0/soundmanager2-nodebug-jsmin.js\"></script>\n");
        } else {
            mainTemplate = mainTemplate.replace("{soundManagerLib}", "<script type=\"text/javascript\" src=\"/assets/javascripts/v2.0.0/soundmanager2.js\"></script>\n");
        }
        
        // These placeholders get the same constant values on every request, whichever template was
        // loaded.
        mainTemplate = mainTemplate.replace("{renderPlayer}", "true");
        mainTemplate = mainTemplate.replace("{loadSlider}", ", \"slider\"");
        // The player markup is inserted after its own placeholders were filled; any placeholder
        // left in it after this point stays as literal text.
        mainTemplate = mainTemplate.replace("{player}", playerTemplate);
        mainTemplate = mainTemplate.replace("{displayIphoneInstruction}", "none");
        mainTemplate = mainTemplate.replace("{audioTag}", "");
        mainTemplate = mainTemplate.replace("{sm2ContainerStyle}", "");
        mainTemplate = mainTemplate.replace("{sm2Container}", "");
        return mainTemplate;
    }
    
    private String readTemplate(String filePath) {
        String template = "";
        // The path is resolved on the classpath. A missing resource gives null, so the first read
        // throws, and that surfaces as a RuntimeException below.
        InputStream templateFileStream = this.getClass().getResourceAsStream(filePath);
        DataInputStream in =  new DataInputStream(templateFileStream);
        try {
            // The buffer is sized from available() and filled with readFully. The bytes are then
            // decoded with the platform default charset.
            byte[] bytes = new byte[in.available()];
            in.readFully(bytes);
            in.close();
            templateFileStream.close();
            template = new String(bytes, 0, bytes.length);
        }   catch (Exception e) {
            throw new RuntimeException(e);
        }		        
        // Labels are applied to every template read this way, main and player alike.
        return applyLabels(template);

    }

    /**
     * A signed-in user outside the login view gets a welcome with the HTML-escaped full name, a
     * profile link unless the group name is Superadmin, an admin-only user management link and a
     * logout link. Everyone else, including signed-in users on /login, gets these cleared. Each
     * branch fills all five placeholders, so none are left in the page.
     */
    private String applyUserLinks(HttpServletRequest request, String fileContents, boolean onlyLogin) {
        // If not anonymous, display name, profile link, and logout link
        if (!user.getGroup().isAnonymous() && !onlyLogin) {
            fileContents = fileContents.replace("{welcome}", bundle.getString("MainPage.welcome") + " " + StringEscapeUtils.escapeHtml(user.getFullName()));
            // super admin can't have a profile
            if (!user.getGroupName().equals("Superadmin")) {
                fileContents = fileContents.replace("{profileLink}", "<span>|</span><a href=\"#\" onclick=\"PULP.profile.render(); return false;\">" + bundle.getString("MainPage.profile") + "</a>");   
            } else {
                fileContents = fileContents.replace("{profileLink}", "");
            }
            if (user.getGroup().isAdmin()) {
                fileContents = fileContents.replace("{userManagementLink}", "<span>|</span><a href=\"#\" onclick=\"PULP.loader.initUserManagement(); return false;\">" + bundle.getString("MainPage.userManagement") + "</a>");
            } else {
                fileContents = fileContents.replace("{userManagementLink}", "");
            }
            fileContents = fileContents.replace("{loginLink}", "");
            fileContents = fileContents.replace("{logoutLink}", "<span>|</span><a href=\"#\" onclick=\"PULP.login.logout(); return false;\">" + bundle.getString("MainPage.logOut") + "</a>");
        }
        // If anonymous, display login link & no log out link
        else {
            fileContents = fileContents.replace("{welcome}", "");
            fileContents = fileContents.replace("{profileLink}", "");
            fileContents = fileContents.replace("{userManagementLink}", "");
            
            // only offer a login link when user management is enabled
            if (!onlyLogin && Settings.getSetting(Settings.Directive.USER_MANAGEMENT_ENABLED).equals("true")) {
                // A login link is offered only outside the login view and only when
                // USER_MANAGEMENT_ENABLED is exactly true.
                fileContents = fileContents.replace("{loginLink}", "<span>|</span><a href=\"#\" onclick=\"PULP.login.render(); return false;\">" + bundle.getString("MainPage.logIn") + "</a>");
            } else {
                fileContents = fileContents.replace("{loginLink}", "");
            }
            fileContents = fileContents.replace("{logoutLink}", "");
        }
        return fileContents;
    }

    /**
     * Replaces fixed label placeholders with resource bundle text under MainPage keys. Matching is
     * literal and includes the braces, so {userManagement} leaves {userManagementLink} alone.
     * {lblUsername} maps to the MainPage.username key.
     */
    private String applyLabels(String fileContents) {
        fileContents = fileContents.replace("{website}", bundle.getString("MainPage.website"));
        fileContents = fileContents.replace("{clickSongToStart}", bundle.getString("MainPage.clickSongToStart"));
        fileContents = fileContents.replace("{volLabel}", bundle.getString("MainPage.volLabel"));
        fileContents = fileContents.replace("{shuffleBtnHelp}", bundle.getString("MainPage.shuffleBtnHelp"));
        fileContents = fileContents.replace("{repeatBtnHelp}", bundle.getString("MainPage.repeatBtnHelp"));
        fileContents = fileContents.replace("{playlists}", bundle.getString("MainPage.playlists"));
        fileContents = fileContents.replace("{pleaseEnterCredentials}",bundle.getString("MainPage.pleaseEnterCredentials"));
        fileContents = fileContents.replace("{lblUsername}", bundle.getString("MainPage.username"));
        fileContents = fileContents.replace("{password}", bundle.getString("MainPage.password"));
        fileContents = fileContents.replace("{selectGenre}", bundle.getString("MainPage.selectGenre"));
        fileContents = fileContents.replace("{all}", bundle.getString("MainPage.all"));
        fileContents = fileContents.replace("{songListHelp}", bundle.getString("MainPage.songListHelp"));
        fileContents = fileContents.replace("{profileInfo}", bundle.getString("MainPage.profileInfo"));
        fileContents = fileContents.replace("{fullName}", bundle.getString("MainPage.fullName"));
        fileContents = fileContents.replace("{email}", bundle.getString("MainPage.email"));
        fileContents = fileContents.replace("{fillPasswordFields}", bundle.getString("MainPage.fillPasswordFields"));
        fileContents = fileContents.replace("{repeatPassword}", bundle.getString("MainPage.repeatPassword"));
        fileContents = fileContents.replace("{userManagement}", bundle.getString("MainPage.userManagement"));
        fileContents = fileContents.replace("{groups}", bundle.getString("MainPage.groups"));
        fileContents = fileContents.replace("{accounts}", bundle.getString("MainPage.accounts"));
        fileContents = fileContents.replace("{addGroup}", bundle.getString("MainPage.addGroup"));
        fileContents = fileContents.replace("{groupName}", bundle.getString("MainPage.groupName"));
        fileContents = fileContents.replace("{isAdmin}", bundle.getString("MainPage.isAdmin"));
        fileContents = fileContents.replace("{adminNotice}", bundle.getString("MainPage.adminNotice"));
        fileContents = fileContents.replace("{hasAccess}", bundle.getString("MainPage.hasAccess"));
        fileContents = fileContents.replace("{canRateSongs}", bundle.getString("MainPage.canRateSongs"));
        fileContents = fileContents.replace("{canDownloadSongs}", bundle.getString("MainPage.canDownloadSongs"));
        fileContents = fileContents.replace("{save}", bundle.getString("MainPage.save"));
        fileContents = fileContents.replace("{reset}", bundle.getString("MainPage.reset"));
        fileContents = fileContents.replace("{delete}", bundle.getString("MainPage.delete"));
        fileContents = fileContents.replace("{close}", bundle.getString("MainPage.close"));
        fileContents = fileContents.replace("{cancel}", bundle.getString("MainPage.cancel"));
        fileContents = fileContents.replace("{addUser}", bundle.getString("MainPage.addUser")); 
        fileContents = fileContents.replace("{group}", bundle.getString("MainPage.group"));
        fileContents = fileContents.replace("{noUsers}", bundle.getString("MainPage.noUsers"));
        fileContents = fileContents.replace("{selectPlaylist}", bundle.getString("MainPage.selectPlaylist"));
        fileContents = fileContents.replace("{available}", bundle.getString("MainPage.available"));
        fileContents = fileContents.replace("{allPlaylists}", bundle.getString("MainPage.allPlaylists"));
        fileContents = fileContents.replace("{selected}", bundle.getString("MainPage.selected"));
        fileContents = fileContents.replace("{done}", bundle.getString("MainPage.done"));
        fileContents = fileContents.replace("{search}", bundle.getString("MainPage.search"));        
        fileContents = fileContents.replace("{clearITunesDJ}", bundle.getString("MainPage.clearITunesDJ"));
        return fileContents;
    }

    /**
     * MASTER and DJ are always listed, marked with the specialList class and not passed through
     * the access filter.
     */
    private String buildSpecialPlaylists() {
        String playlistHTML = buildPlaylistItem("MASTER", bundle.getString("MainPage.allMusic"), true);
        playlistHTML += buildPlaylistItem("DJ", bundle.getString("MainPage.iTunesDJ"), true);
        return playlistHTML;
    }

    private String buildUserPlaylists() {
        String playlistHTML = "";

        SongLibrary db = getApp().getLibrary();
        AccessFilter accessFilter = getApp().getMusicDb(user.getGroup());
        
        try {
            // Only playlists the group may access are listed. Any failure is rethrown
            // unchecked.
            List<Map.Entry> playlists = db.getSortedPlaylists();
            // Entries are read as id to display name and keep the order getSortedPlaylists
            // returns.
            for (Map.Entry<String, String> playlist : playlists) {
                if (accessFilter.hasAccessToPlaylist(playlist.getKey())) {
                    playlistHTML += buildPlaylistItem(playlist.getKey(), playlist.getValue(), false);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }		
        return playlistHTML;
    }

    private String buildPlaylistItem(String id, String name, boolean special) {
        // The id in onclick is JavaScript-escaped and then HTML-escaped, because it sits in a
        // JavaScript string inside an HTML attribute. For example, a"b becomes a\"b and then
        // a\&quot;b. The browser decodes the attribute back to a\"b, and the script sees a"b.
        return "<li id=\"" + StringEscapeUtils.escapeHtml(id) + "\"><a " + ((special) ? "class=\"specialList\" " : "") + "href=\"#\" onclick='PULP.serverPagination.loadPlaylist(\"" + StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(id)) + "\"); return false'>" + StringEscapeUtils.escapeHtml(name) + "</a></li>\r\n";
    }

    /**
     * Genres come from the music view filtered for the user's group, so each option is one the
     * group can see.
     */
    private String buildGenreOptions() {
        String genreOptions = "";

        try {
            String genreLabel = null;
            for (String genre : getApp().getMusicDb(user.getGroup()).getGenres()) {
                // Truncation happens before escaping, so the cut counts raw characters and never
                // splits an entity. A 30-character genre shows its first 25 characters plus
                // &hellip;, while one of exactly 25 stays whole.
                if (genre.length() > maxGenreLength) {
                    genreLabel = StringEscapeUtils.escapeHtml(genre.substring(0, maxGenreLength)) + "&hellip;";
                } else {
                    genreLabel = StringEscapeUtils.escapeHtml(genre);
                }
                // The option value carries the full, untruncated genre. Backslashes and double
                // quotes are backslash-escaped before HTML escaping. For example, Rock "n" Roll
                // becomes Rock \&quot;n\&quot; Roll in the markup.
                genreOptions += "<option value=\"" + StringEscapeUtils.escapeHtml(escapeQuotes(genre)) + "\">" + genreLabel + "</option>\r\n";
            }
            
        }	catch (Exception e) {
            throw new RuntimeException(e);
        }

        return genreOptions;
    }
    
    private String escapeQuotes(String input) {
        // Backslashes are doubled before quotes are escaped. The other order would double the
        // backslashes just added. For example, a\"b becomes a\\\"b.
        return input.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * A missing User-Agent header counts as desktop. Otherwise the header is upper-cased and
     * searched for IPHONE, IPOD, IPAD or ANDROID anywhere in it.
     */
    private Boolean isMobile(HttpServletRequest request) {
        if (request.getHeader("User-Agent") == null) {
            return false;
        }
        return (request.getHeader("User-Agent").toUpperCase().indexOf("IPHONE") != -1 ||
               (request.getHeader("User-Agent").toUpperCase().indexOf("IPOD") != -1) ||
               (request.getHeader("User-Agent").toUpperCase().indexOf("IPAD") != -1) ||
               (request.getHeader("User-Agent").toUpperCase().indexOf("ANDROID") != -1));
     
    }    
}

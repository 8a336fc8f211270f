/*
 * Holds an in-memory music catalogue and answers browse, playlist, search and per-session DJ queue
 * queries. addSong files each track into the song list, two id maps, case-insensitive name sets
 * and hash multimaps keyed by genre, artist, album or a combined artist-album key. Playlists are
 * named with setPlaylistName and filled by song id, which only works for songs already added.
 * Track queries copy matches into a new list sorted by a comparator from SortComparators.
 */
package rennoren.library;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

import rennoren.Track;
import rennoren.Track.SortOrder;
import rennoren.sort.SortComparators;

public class SongLibrary {
	public final static String MASTER_PLAYLIST = "MASTER";
	public final static String DJ_PLAYLIST = "DJ";
	private final static String ALL = "All";
	/**
	 * Cap on how many shuffled songs initDjQueue puts into a session's queue.
	 */
	private final static int MAX_DJ_SONGS = 15;
	
	/**
	 * The name sets use case-insensitive order, so "Rock" and "rock" are listed once, while the
	 * hash multimaps below key by exact string and keep them apart.
	 */
	private TreeSet<String> genres;
	private TreeSet<String> artists;
	private TreeSet<String> albums;
	
	private List<Track> songs;
	private HashMap<String, Track> songsById;
	private HashMap<String, Track> songsByPersistentId;
	private Multimap<String, String> artistsByGenre;
	private Multimap<Object, String> albumsByArtist;	// list of albums for each artist 
	private Multimap<Object, String> albumsByGenre;
	/**
	 * Keyed by combineKey(artist, album), for example "Foo^Bar"; each hash multimap stores a given
	 * key-value pair only once.
	 */
	private Multimap<Object, Track> songsByArtistAndAlbum;
	private Multimap<Object, Track> songsByArtist;
	private Multimap<Object, Track> songsByGenre;
	private Multimap<Object, Track> songsByAlbum;
	
	private Map<String, String> playlistNames;
	
	private Multimap<String, Track> playlistSongs;
	
	/**
	 * One list per session id, keeping queue order and duplicates unlike the hash multimaps.
	 */
	private ListMultimap<String, Track> djQueues;

	public SongLibrary() {
		genres = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		artists = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		albums = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		songs = new ArrayList<Track>(100);
		songsById = new HashMap<String, Track>();
		songsByPersistentId = new HashMap<String, Track>();
		artistsByGenre = HashMultimap.create();
		albumsByArtist = HashMultimap.create();
		albumsByGenre = HashMultimap.create();
		songsByArtistAndAlbum = HashMultimap.create();
		songsByArtist = HashMultimap.create();
		songsByGenre = HashMultimap.create();
		songsByAlbum = HashMultimap.create();
		
		playlistNames = new HashMap<String, String>();
		playlistSongs = HashMultimap.create();
		
		djQueues = ArrayListMultimap.create();
	}
	
	public Set<String> getGenres() {
		return Collections.unmodifiableSortedSet(genres);
	}

	/**
	 * Genre "All" returns the full artist set; any other genre gets a fresh sorted copy, empty for
	 * an unknown genre.
	 */
	public Set<String> getArtists(String genre) {
		TreeSet<String> s = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		if (genre.equals(ALL))
			return artists;
		s.addAll(artistsByGenre.get(genre));
		return s;
	}
	
	/**
	 * A named artist takes precedence and its albums are returned whatever the genre; with artist
	 * "All" the genre decides, and "All" for both returns every album.
	 */
	public Set<String> getAlbums(String genre, String artist) {		
		TreeSet<String> s = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		if (artist.equals(ALL)) {
			if (genre.equals(ALL))
				return albums;
			s.addAll(albumsByGenre.get(genre));
		} else {
			s.addAll(albumsByArtist.get(artist));
		}
		return s;
	}
	
	public Track getSongById(String songId) {
		return songsById.get(songId);
	}

	/**
	 * Counts distinct ids, so two songs sharing an id count once although both stay in the song
	 * list.
	 */
	public int getSongCount() {
		return songsById.size();
	}

	public Track getSongByPersistentId(String persistentId) {
		return songsByPersistentId.get(persistentId);
	}

	public Map<String, String> getPlaylistNames() {
		return playlistNames;
	}
	
	/**
	 * Returns a new list of id-to-name entries ordered by name using case-sensitive String
	 * comparison.
	 */
	public ArrayList<Map.Entry> getSortedPlaylists() {

		class SortByName implements Comparator {

			public int compare(Object o1, Object o2) {
				Map.Entry e1 = (Map.Entry)o1, e2 = (Map.Entry)o2;
				String name1 = (String)e1.getValue();
				String name2 = (String)e2.getValue();
				return name1.compareTo(name2);
			}
		    
		}
		ArrayList<Map.Entry> sortedPlaylists = new ArrayList<Map.Entry>(playlistNames.entrySet());
		Collections.sort(sortedPlaylists, new SortByName());
		return sortedPlaylists;
		
	}


	@SuppressWarnings("unused")
	public List<Track> filterSongs(String genre, String artist, String album,
			String sort, SortOrder dir) {

		// Picks the narrowest index for the given mix of "All" values; when an artist is named,
		// songs come from the artist or artist-album index and the genre is not consulted.
		Collection<Track> c;
		if (genre.equals(ALL) && artist.equals(ALL) && album.equals(ALL))
			c = songs;
		else if (genre.equals(ALL) && artist.equals(ALL))
			c = songsByAlbum.get(album);
		else if (genre.equals(ALL) && album.equals(ALL))
			c = songsByArtist.get(artist);
		else if (artist.equals(ALL) && album.equals(ALL))
			c = songsByGenre.get(genre);
		else if (genre.equals(ALL))
			c = songsByArtistAndAlbum.get(combineKey(artist, album));
		else if (artist.equals(ALL)) { // genre and album     
			// Copied first because the multimap's get returns a live view, and retainAll on that
			// view would remove songs from the genre index.
			c = new ArrayList<Track>(songsByGenre.get(genre));
			c.retainAll(songsByAlbum.get(album));
		}
		else if (album.equals(ALL))
			c = songsByArtist.get(artist);
		else // genre, artist and album 
			c = songsByArtistAndAlbum.get(combineKey(artist, album));

		List<Track> songsCopy = new ArrayList<Track>(c.size());
		songsCopy.addAll(c);
		
		sortSongs(songsCopy, sort, dir);
		
		return songsCopy;
	}

	/**
	 * get on the list multimap returns a live list, creating the session's entry on first use, so
	 * adding to it updates the queue.
	 */
	public void queueSongFirst(String sessionId, String songId) {
		djQueues.get(sessionId).add(0, songsById.get(songId));
	}
	public void queueSong(String sessionId, String songId) {
		djQueues.get(sessionId).add(songsById.get(songId));
	}
	public void clearDjQueue(String sessionId) {
		djQueues.get(sessionId).clear();
	}
	
	/**
	 * A null sort keeps the DJ queue in queue order and gives other playlists the default artist,
	 * album, track number order.
	 */
	public List<Track> getPlaylistSongs(String playlistPersistentId, String sessionId) {
		return getSortedPlaylistSongs(playlistPersistentId, null, null, sessionId);
	}

	public List<Track> getSortedPlaylistSongs(String playlistPersistentId,
			String sort, SortOrder dir, String sessionId) {
		boolean sortList = true;
		Collection<Track> c;
		// DJ and MASTER are reserved ids checked before the playlist map; an unknown id yields an
		// empty list.
		if (playlistPersistentId.equals(DJ_PLAYLIST)) {
			c = djQueues.get(sessionId);
			sortList = (sort != null); // only sort if a sort was specified
		} else if (playlistPersistentId.equals(MASTER_PLAYLIST)) {
			c = songs;
		} else {
			c = playlistSongs.get(playlistPersistentId);
		}
		
		// Sort the songs
		List<Track> songsCopy = new ArrayList<Track>(c.size());
		songsCopy.addAll(c);
		if (sortList)
			sortSongs(songsCopy, sort, dir);
		
		return songsCopy;
		
	}

	public String getPlaylistName(String playlistPersistentId) {
		return playlistNames.get(playlistPersistentId);
	}

	/**
	 * Every song enters the list and both id maps. Each other index is updated only when its
	 * fields are non-blank, so a song with a blank genre never appears under any genre. A repeated
	 * id replaces the map entry, but both tracks stay in the list.
	 */
	public void addSong(Track song) {
		songs.add(song);

        songsById.put(song.id, song);
        songsByPersistentId.put(song.persistentId, song);
        
        if (StringUtils.isNotBlank(song.genre)) {
        	
        	genres.add(song.genre);
	        	
        	if (StringUtils.isNotBlank(song.album))
	        	albumsByGenre.put(song.genre, song.album);

        	songsByGenre.put(song.genre, song);

        }
        
        if (StringUtils.isNotBlank(song.artist)) {
        	
	        artists.add(song.artist);
	        
	        if (StringUtils.isNotBlank(song.genre)) 
	        	artistsByGenre.put(song.genre, song.artist);

        	this.songsByArtist.put(song.artist, song);
        	
        	if (StringUtils.isNotBlank(song.album)) {
        		albumsByArtist.put(song.artist, song.album);
                songsByArtistAndAlbum.put(combineKey(song.artist, song.album), song);

        	}
        }
        
        if (StringUtils.isNotBlank(song.album)) {
	        albums.add(song.album);

        	songsByAlbum.put(song.album, song);

        }

	}

	/**
	 * Shuffles the caller's list in place and takes at most MAX_DJ_SONGS from its front, so 40
	 * songs give 15 and 6 give all 6. The songs are appended to any queue the session already has,
	 * and the returned list is a view backed by the argument.
	 */
	public List<Track> initDjQueue(List<Track> accessibleSongsList,
			String sessionId) {
		Collections.shuffle(accessibleSongsList);
		List<Track> iTunesDjList = accessibleSongsList.subList(0, Math.min(accessibleSongsList.size(), MAX_DJ_SONGS));
		djQueues.putAll(sessionId, iTunesDjList);
		return iTunesDjList;
	}

	/**
	 * Joins the parts with '^', so ("Foo", "Bar") becomes "Foo^Bar".
	 */
	private Object combineKey(String... s) {
		return StringUtils.join(s, '^');
	}

	private void sortSongs(List<Track> songsCopy, String sort, SortOrder dir) {
	    Collections.sort(songsCopy, SortComparators.forSort(sort, dir));
	}

	public void setPlaylistName(String playlistPersistentId, String playlistName) {
		playlistNames.put(playlistPersistentId, playlistName);
	}

	public boolean hasPlaylist(String playlistPersistentId) {
		return playlistNames.containsKey(playlistPersistentId);
	}

	/**
	 * Ids not yet added through addSong are ignored, and adding the same song to a playlist twice
	 * stores it once.
	 */
	public void addSongToPlaylist(String playlistPersistentId, String songID) {
		if (songsById.containsKey(songID)) {
			playlistSongs.put(playlistPersistentId, songsById.get(songID));
		}
	}
	
	public Multimap<String, Track> getPlaylistSongMap() {
		return Multimaps.unmodifiableMultimap(playlistSongs);
	}

	
	/**
	 * The TreeSet orders matches by the requested sort as they are added; the comparator's final
	 * id tie-break keeps songs with different ids from merging.
	 */
	public List<Track> search(String searchStr, String sort, SortOrder dir) {
		Collection<Track> results = new TreeSet<Track>(SortComparators.forSort(sort, dir));
		for (Track song : songs) {
			if (matchesSearch(song, searchStr))
				results.add(song);
		}
		List<Track> songsCopy = new ArrayList<Track>(results.size());
		songsCopy.addAll(results);
		return songsCopy;
	}

	/**
	 * Case-insensitive substring test against album, artist and title; commons-lang treats a null
	 * field as no match.
	 */
	private boolean matchesSearch(Track song, String searchStr) {
		if (StringUtils.containsIgnoreCase(song.album, searchStr))
			return true;
		if (StringUtils.containsIgnoreCase(song.artist, searchStr))
			return true;
		if (StringUtils.containsIgnoreCase(song.name, searchStr))
			return true;
		return false;
	}
}

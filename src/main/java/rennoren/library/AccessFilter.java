/*
 * Restricts a SongLibrary's songs, genres, artists and albums to those reachable through the
 * current group's access playlists. Every query reads group.getAccessPlaylists(). A null list
 * means no restriction, and the library's answer passes through unchanged. Any list, even an empty
 * one, limits results to songs stored under those playlist ids in the library's playlist-to-song
 * map. The group is read without a null check, so setGroup must be called before any query.
 */
package rennoren.library;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import rennoren.Track;
import rennoren.accounts.Group;

/**
 * Provides access based filtering to a SongLibrary.
 * The filter is initialized with a user organization in order to get filter parameters
 * which implement the access controls.
 *
 */
public class AccessFilter {
	SongLibrary library;
	Group group;

	public AccessFilter(SongLibrary db) {
		this.library = db;
	} 
	public void setGroup(Group group) {
		this.group = group;
	}

	/**
	 * A null access list grants every playlist; otherwise the id must equal one of the listed ids.
	 */
	public boolean hasAccessToPlaylist(String playlistPersistentId) {
		List<String> access_playlists = group.getAccessPlaylists();
		return (access_playlists == null || access_playlists.contains(playlistPersistentId));
	}
	
	/**
	 * Narrows the caller's list in place to the union of all access playlists' songs, with
	 * membership decided by Track equals and hashCode; an empty access list empties the list.
	 */
	public void filterSongs(List<Track> songs) {
		List<String> access_playlists = group.getAccessPlaylists();
		if (access_playlists == null)
			return;
		Set<Track> accessibleSongs = new HashSet<Track>();
		Multimap<String, Track> playlistSongs = library.getPlaylistSongMap();
		for (String playlistPersistentId : access_playlists) {
			accessibleSongs.addAll(playlistSongs.get(playlistPersistentId));
		}
		songs.retainAll(accessibleSongs);
	}
	
	public Set<String> getAlbums(String genre, String artist) {
		List<String> access_playlists = group.getAccessPlaylists();
		Set<String> albumsForGenreAndArtist = library.getAlbums(genre, artist);
		if (access_playlists == null)
			return albumsForGenreAndArtist;
		// Case-insensitive set, so names differing only in case collapse to the first one added; a
		// song counts when its album name alone is in the library's set for this genre and artist.
		Set<String> accessibleAlbums = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		Multimap<String, Track> playlistSongs = library.getPlaylistSongMap();
		for (String playlistPersistentId : access_playlists) {
			for (Track song : playlistSongs.get(playlistPersistentId)) {
				if (albumsForGenreAndArtist.contains(song.album))
					accessibleAlbums.add(song.album);
			}
			
		}
		return accessibleAlbums;
	}

	/**
	 * Reuses filterSongs on a one-element list and reports whether the song survived.
	 */
	public boolean isAccessible(Track song) {
		List<Track> songs = new ArrayList<Track>(1);
		songs.add(song);
		filterSongs(songs);
		return (songs.size() > 0);
	}

	public Set<String> getArtists(String genre) {
		List<String> access_playlists = group.getAccessPlaylists();
		Set<String> artistsForGenre = library.getArtists(genre);
		if (access_playlists == null)
			return artistsForGenre;
		Set<String> accessibleArtists = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		Multimap<String, Track> playlistSongs = library.getPlaylistSongMap();
		for (String playlistPersistentId : access_playlists) {
			for (Track song : playlistSongs.get(playlistPersistentId)) {
				if (artistsForGenre.contains(song.artist))
					accessibleArtists.add(song.artist);
			}
			
		}
		return accessibleArtists;
		
	}

	public Set<String> getGenres() {
		List<String> access_playlists = group.getAccessPlaylists();
		if (access_playlists == null)
			return library.getGenres();
		Set<String> accessibleGenres = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		Multimap<String, Track> playlistSongs = library.getPlaylistSongMap();
		for (String playlistPersistentId : access_playlists) {
			for (Track song : playlistSongs.get(playlistPersistentId)) {
				accessibleGenres.add(song.genre);
			}
			
		}
		return accessibleGenres;
	}
	
}

/*
 * Holds one group's permissions (admin, access, rating, downloading) and an optional list of
 * playlist persistent IDs that access is limited to. It is built from a bare name with every flag
 * off, or from a parsed JSON object whose keys toJSONString writes back, so reader and writer must
 * stay in step. Playlist checks ask a SongLibrary for each ID's name, and an ID whose lookup
 * returns null counts as deleted.
 */
package rennoren.accounts;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import org.json.JSONString;

import app.error.Json;
import app.error.JsonArray;
import app.error.WrappedException;
import rennoren.RennoRenApp;
import rennoren.library.SongLibrary;

public class Group implements JSONString
{
	private String name;
	private boolean superadmin = false; // synthesized group
	private boolean admin;
	private boolean access;
	private boolean canRate;
	private boolean canDownload;
	/**
	 * null grants every playlist, while a list, even an empty one, is a restriction.
	 */
	private List<String> accessPlaylists = null; // unrestricted

	private static final int MAX_LISTED_PLAYLISTS = 10;


	public Group(String name)
	{
		this.name = name;
	}

	/**
	 * A WrappedException from any read is rethrown unchecked, so one malformed group entry aborts
	 * the whole GroupStore load.
	 */
	public Group(Json json)
	{
		try
		{
			name = json.getString("name");
			admin = json.getBoolean("admin");
			access = json.getBoolean("access");
			canRate = json.getBoolean("rate");
			canDownload = parseCanDownload(json);

			if (json.isNull("access_playlists"))
			{
				accessPlaylists = null;
			}
			else
			{
				accessPlaylists = new ArrayList<String>();

				JsonArray accessPlaylistsJson = json.getArray("access_playlists");
				for (int i = 0; i < accessPlaylistsJson.length(); i++)
				{
					accessPlaylists.add(accessPlaylistsJson.getString(i));
				}
			}
		}
		catch (WrappedException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isAnonymous()
	{
		return name.equals(GroupStore.ANONYMOUS_GROUP);
	}

	public boolean isSuperadmin()
	{
		return superadmin;
	}

	public void setSuperadmin(boolean isSuperadmin)
	{
		superadmin = isSuperadmin;
	}

	public boolean isAdmin()
	{
		return admin;
	}

	public void setAdmin(boolean isAdmin)
	{
		admin = isAdmin;
	}

	public boolean hasAccess()
	{
		return access;
	}

	public boolean hasUnrestrictedAccess(SongLibrary db)
	{
		// Prunes the list as a side effect; an empty list left after pruning is still not null, so
		// it counts as restricted.
		return hasAccess() && pruneAccessPlaylists(db) == null;
	}

	public void setAccess(boolean hasAccess)
	{
		access = hasAccess;
		// Turning access off installs an empty list, so a later setAccess(true) stays restricted
		// until setAccessPlaylists(null) is called.
		if (!hasAccess)
		{
			accessPlaylists = new ArrayList<String>();
		}
	}

	public boolean canRate()
	{
		return canRate;
	}

	public void setCanRate(boolean canRate)
	{
		this.canRate = canRate;
	}

	public boolean canDownload()
	{
		return canDownload;
	}

	public void setCanDownload(boolean canDownload)
	{
		this.canDownload = canDownload;
	}

	public List<String> getAccessPlaylists()
	{
		return accessPlaylists;
	}

	/**
	 * Removes deleted playlists from the access list and returns the remaining, valid playlists.
	 * 
	 * @param db
	 *            The song library
	 * @return The list of valid playlists.
	 */
	public List<String> pruneAccessPlaylists(SongLibrary db)
	{
		removeUnknownPlaylists(db, accessPlaylists);
		return accessPlaylists;
	}

	public void setAccessPlaylists(List<String> persistentIds)
	{
		accessPlaylists = persistentIds;
	}

	public String describeAccessPlaylists(SongLibrary db)
	{
		return summarizePlaylistNames(db, accessPlaylists);
	}

	/**
	 * Names at most the first MAX_LISTED_PLAYLISTS IDs and skips unknown ones, adding ", ..."
	 * whenever fewer names were found than IDs exist: 12 known IDs give ten names plus ", ...",
	 * and 3 IDs with one unknown give two names plus ", ...". Returns null when unrestricted.
	 */
	private String summarizePlaylistNames(SongLibrary db, List playlists)
	{
		if (playlists == null)
		{
			return null;
		}

		List<String> subPlaylistsNames = new ArrayList<String>();

		List<String> subPlaylistsPersistentIds = playlists.subList(0, Math.min(playlists.size(),
				MAX_LISTED_PLAYLISTS));
		for (String subPlaylistPersistentId : subPlaylistsPersistentIds)
		{
			String playlistName = db.getPlaylistName(subPlaylistPersistentId);

			if (playlistName != null)
			{
				subPlaylistsNames.add(playlistName);
			}
		}

		String result = StringUtils.join(subPlaylistsNames, ", ");

		if (playlists.size() > subPlaylistsNames.size())
		{
			result += ", ...";
		}

		// Checked after the suffix, so for example 15 IDs that all fail to resolve give "" rather
		// than ", ...".
		if (subPlaylistsNames.size() == 0)
		{
			return "";
		}

		return result;
	}

	private void removeUnknownPlaylists(SongLibrary db, List<String> playlists)
	{
		if (playlists == null)
		{
			return;
		}

		// Removal happens in a second loop because removing while iterating the same list would
		// break its iterator.
		List<String> entriesToRemove = new ArrayList<String>();

		for (String playlistPersistentId : playlists)
		{
			if (db.getPlaylistName(playlistPersistentId) == null)
			{
				entriesToRemove.add(playlistPersistentId);
			}
		}

		for (String playlistPersistentId : entriesToRemove)
		{
			playlists.remove(playlistPersistentId);
		}
	}

	public List<User> getUsers()
	{
		return RennoRenApp.userStore.getUsersInGroup(name);
	}

	@Override
	public String toJSONString()
	{
		Json json;

		try
		{
			json = new Json().put("name", name).put("admin", admin).put("access", access).put("rate",
					canRate).put("download", canDownload);

			if (accessPlaylists == null)
			{
				// null means access to all playlists
				json.put("access_playlists", Json.NULL);
			}
			else
			{
				json.put("access_playlists", new JsonArray());

				for (String playlistPersistentId : accessPlaylists)
				{
					json.add("access_playlists", playlistPersistentId);
				}
			}
		}
		catch (WrappedException ex)
		{
			throw new RuntimeException(ex);
		}

		return json.toString();
	}

	/**
	 * Entries lacking a download key fall back to the admin flag, so admins may download and
	 * everyone else may not.
	 */
	private boolean parseCanDownload(Json json) throws WrappedException
	{
		if (json.has("download"))
		{
			return json.getBoolean("download");
		}
		else
		{
			if (json.getBoolean("admin"))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
}

/*
 * Keeps every group in memory in a name-keyed sorted map backed by groups.json in the data
 * directory. Construction makes sure the file exists, writing Anonymous and Admin defaults on
 * first run, then parses each stored group and adds a Superadmin group that lives only in memory.
 * save writes the map back while skipping that group; changes from addGroup, removeGroup or the
 * returned map reach disk only when save is called.
 */
package rennoren.accounts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import app.error.Json;
import app.error.JsonArray;
import app.error.WrappedException;
import rennoren.RennoRenApp;

public class GroupStore
{
    /**
     * Built from RennoRenApp.dataDirectory when the store is constructed, so that directory must
     * be set beforehand.
     */
    private final String GROUPS_FILE_PATH = RennoRenApp.dataDirectory + "/groups.json";
    private static final int FORMAT_VERSION = 1;

    public static final String ANONYMOUS_GROUP = "Anonymous";
    public static final String SUPERADMIN_GROUP = "Superadmin";
    public static final String ADMIN_GROUP = "Admin";

    private File file;
    private Map<String, Group> groups = new TreeMap<String, Group>(new GroupNameComparator());

    public GroupStore()
    {
        // check file.exists()
        // if not, add file, add default groups

        if (!ensureFileExists())
        {
            throw new RuntimeException("Couldn't create file " + GROUPS_FILE_PATH);
        }

        // open file stream, read, parse into Group instances
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader;
        try {
            reader = new BufferedReader(new FileReader(GROUPS_FILE_PATH));
        }
        catch (FileNotFoundException ex)
        {
            throw new RuntimeException("Couldn't open groups.json (1)");
        }

        char[] buf = new char[1024];
        int numRead=0;
        try {
            while((numRead=reader.read(buf)) != -1){
                String readData = String.valueOf(buf, 0, numRead);
                fileData.append(readData);
                buf = new char[1024];
            }
            reader.close();

            Json json = new Json(fileData.toString());
            JsonArray jsonGroups = json.getArray("groups");
            for (int i = 0; i < jsonGroups.length(); i++)
            {
                Group group = new Group(jsonGroups.getObject(i));
                // A later entry with the same name replaces an earlier one.
                groups.put(group.getName(), group);
            }
        }
        catch (IOException ex)
        {
            throw new RuntimeException("Couldn't open groups.json (3)");
        }
        catch (WrappedException ex)
        {
            throw new RuntimeException("Couldn't open groups.json (4)");
        }

        // add superadmin group in-memory only
        addSuperadminGroup();
    }

    private void addSuperadminGroup()
    {
        Group superadminGroup = new Group(SUPERADMIN_GROUP);
        superadminGroup.setSuperadmin(true);
        superadminGroup.setAdmin(true);
        // setAccess(true) leaves accessPlaylists at its null default, so this group is
        // unrestricted.
        superadminGroup.setAccess(true);
        superadminGroup.setCanRate(true);
        superadminGroup.setCanDownload(true);

        groups.put(SUPERADMIN_GROUP, superadminGroup);
    }

	private boolean ensureFileExists()
	{
        file = new File(GROUPS_FILE_PATH);
		if (file.exists())
		{
			return true;
		}

		try
		{
			file.createNewFile();

			addDefaultGroups();
			save();

			// Emptied after the defaults are written so the map is filled only from what the
			// constructor then parses back from the file.
			groups.clear();

			return true;
		}
		catch (IOException ex)
		{
			// Only createNewFile can reach this catch, since save rethrows its own IOException as
			// RuntimeException; false makes the constructor throw.
			return false;
		}
	}

	private void addDefaultGroups()
	{
        Group anonymousGroup = new Group(ANONYMOUS_GROUP);
        anonymousGroup.setAdmin(false);
        anonymousGroup.setAccess(true);
        anonymousGroup.setAccessPlaylists(null); // <- no restrictions
        anonymousGroup.setCanRate(false);
        anonymousGroup.setCanDownload(false);

        groups.put(ANONYMOUS_GROUP, anonymousGroup);

        Group admin = new Group(ADMIN_GROUP);
        admin.setAdmin(true);
        admin.setAccess(true);
        admin.setAccessPlaylists(null);
        admin.setCanRate(true);
        admin.setCanDownload(true);

        groups.put(ADMIN_GROUP, admin);
	}

	public void save()
	{
		FileWriter fw;
		try
		{
			fw = new FileWriter(file);
		}
		catch (IOException e)
		{
			throw new RuntimeException("Couldn't open groups.json (2)");
		}

		try
		{
			Json groupsJson = new Json().put("version", FORMAT_VERSION).put("groups", new JsonArray());
			
			for (Group group : groups.values())
			{
				// Any group flagged superadmin is rebuilt on each start by addSuperadminGroup, so
				// it is left out of groups.json.
				if (group.isSuperadmin())
				{
					continue;
				}
				
				groupsJson.add("groups", group);
			}
			
			groupsJson.write(fw);

			fw.close();
		}
		catch (WrappedException ex)
		{
			throw new RuntimeException(ex);
		}
		catch (IOException ex)
		{
			throw new RuntimeException("Couldn't save groups.json");
		}
	}
	
	public void removeGroup(String name)
	{
		groups.remove(name);
	}

	/**
	 * Returns the live map, so callers' edits change the store directly.
	 */
	public Map<String, Group> getGroups()
	{
		return groups;
	}

	public Group getGroup(String name)
	{
		return groups.get(name);
	}

    public Group getAnonymousGroup()
    {
        return groups.get(ANONYMOUS_GROUP);
    }

	public void addGroup(Group group)
	{
		groups.put(group.getName(), group);
	}

    // sorts the anonymous group first, the rest by name
    private class GroupNameComparator implements Comparator
    {
        /**
         * Example: ("Admin", "Anonymous") returns 1 and ("Admin", "Superadmin") is negative,
         * giving Anonymous, Admin, Superadmin; other names use case-sensitive String.compareTo, so
         * uppercase sorts before lowercase.
         */
        public int compareNames(String o1, String o2)
        {
            if (o1.equals(o2))
            {
                return 0;
            }

            if (o1.equals(ANONYMOUS_GROUP))
            {
                return -1;
            }

            if (o2.equals(ANONYMOUS_GROUP))
            {
                return 1;
            }

            return o1.compareTo(o2);
        }

        @Override
        public int compare(Object o, Object o1) {
           // The raw Comparator casts both arguments, so the map can hold only String keys.
           return compareNames((String) o, (String) o1);
        }
    }
}

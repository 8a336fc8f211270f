/*
 * Keeps every account in memory in a username-keyed sorted map backed by users.json in the data
 * directory. Construction creates the file with an empty users array if missing, parses each
 * stored user, then builds an in-memory anonymous user. Groups are found by name in
 * RennoRenApp.groupStore, so that store has to exist first. createSuperadmin and removeSuperadmins
 * save on their own; addUser and removeUser need an explicit save.
 */
package rennoren.accounts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.error.Json;
import app.error.JsonArray;
import app.error.WrappedException;
import rennoren.RennoRenApp;

public class UserStore
{
	private static final int FORMAT_VERSION = 1;
	private static final String USERS_FILE_PATH = RennoRenApp.dataDirectory + "/users.json";
	private static final String SUPERADMIN_FULL_NAME = "Superadmin user";
	
	private File file;
	/**
	 * Natural String order by username; addUser with an existing username replaces that user.
	 */
	private Map<String, User> users = new TreeMap<String, User>();
    private User anonymousUser;

	public UserStore()
	{
		if (!ensureFileExists())
		{
			throw new RuntimeException("Couldn't create file " + USERS_FILE_PATH);
		}

        // only checks that the file can be opened
        try
        {
            new FileInputStream(USERS_FILE_PATH).close();
        }
        catch (IOException ex)
        {
            throw new RuntimeException("Couldn't open users.json (1)");
        }

		// open file stream, read, parse into User instances
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader;
		try
		{
			reader = new BufferedReader(new FileReader(USERS_FILE_PATH));
		}
		catch (FileNotFoundException ex)
		{
			throw new RuntimeException("Couldn't open users.json (1)");
		}

		char[] buf = new char[1024];
		int numRead = 0;
		try
		{
			while ((numRead = reader.read(buf)) != -1)
			{
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
				buf = new char[1024];
			}
			reader.close();

			Json json = new Json(fileData.toString());
			JsonArray jsonUsers = json.getArray("users");
			for (int i = 0; i < jsonUsers.length(); i++)
			{
				User user = new User(jsonUsers.getObject(i));
				users.put(user.getUsername(), user);
			}
		}
		catch (IOException ex)
		{
			throw new RuntimeException("Couldn't open users.json (3)");
		}
		catch (WrappedException ex)
		{
			throw new RuntimeException("Couldn't open users.json (4)");
		}
        initAnonymousUser();
	}

    private void initAnonymousUser()
    {
        // Has no username or password and is never put into users, so it is not saved and
        // authenticate cannot return it.
        anonymousUser = new User();
        anonymousUser.setFullName("Anonymous user");
        anonymousUser.setGroup(RennoRenApp.groupStore.getGroup(GroupStore.ANONYMOUS_GROUP));
    }

    public User getAnonymousUser()
    {
        return anonymousUser;
    }

	public User findSuperadmin()
	{
		// Returns the first match in username order, or null when there is none.
		for (User user : users.values())
		{
			if (user.getGroup().isSuperadmin())
			{
				return user;
			}
		}
		
		return null;
	}
	
	public void createSuperadmin(String username, String password)
	{
		// Removes every existing superadmin first, which already saves once; the new user is saved
		// again below.
		removeSuperadmins();
		
		User superadmin = new User();
		superadmin.setUsername(username);
		superadmin.setEmail("");
		superadmin.setFullName(SUPERADMIN_FULL_NAME);
		superadmin.setPassword(password);
		superadmin.setGroupName(GroupStore.SUPERADMIN_GROUP);
		
		addUser(superadmin);
		save();
	}

	public void removeSuperadmins()
	{
		// Usernames are gathered first and removed in a second loop, since removing from the
		// TreeMap while iterating its entry set would break the iteration.
		List<String> removeUsers = new ArrayList<String>();
		
		for (Map.Entry<String, User> userEntry : users.entrySet())
		{
			if (userEntry.getValue().getGroup().isSuperadmin())
			{
				removeUsers.add(userEntry.getKey());
			}
		}
		
		for (String username : removeUsers)
		{
			users.remove(username);
		}
		
		save();
	}
	
	private boolean ensureFileExists()
	{
		file = new File(USERS_FILE_PATH);
		if (file.exists())
		{
			return true;
		}

		try
		{
			file.createNewFile();

			// The map is still empty here, so this writes a file with version 1 and an empty users
			// array.
			save();

			return true;
		}
		catch (IOException ex)
		{
			return false;
		}
	}

	public void addUser(User user)
	{
		users.put(user.getUsername(), user);
	}

	public void removeUser(String username)
	{
		users.remove(username);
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
			throw new RuntimeException("Couldn't open users.json (2)");
		}

		try
		{
			Json usersJson = new Json().put("version", FORMAT_VERSION).put("users", new JsonArray());

			for (User user : users.values())
			{
				usersJson.add("users", user);
			}

			usersJson.write(fw);

			fw.close();
		}
		catch (WrappedException ex)
		{
			throw new RuntimeException(ex);
		}
		catch (IOException ex)
		{
			throw new RuntimeException("Couldn't save users.json");
		}
	}
	
	public User authenticate(String username, String clearPassword)
	{
		User user = users.get(username);

		if (user == null)
		{
			return null;
		}
		
		// Unknown usernames and wrong passwords both yield null, so callers cannot tell them
		// apart.
		if (!user.checkPassword(clearPassword))
		{
			return null;
		}
		
		return user;
	}

	public User getUser(String username)
	{
		return users.get(username);
	}

	public Map<String, User> getUsers()
	{
		return users;
	}
	
	/**
	 * Matches stored group names exactly and returns a new list in username order.
	 */
	public List<User> getUsersInGroup(String groupName)
	{
		List<User> groupUsers = new ArrayList<User>();
		
		for (User user : users.values())
		{
			if (user.getGroupName().equals(groupName))
			{
				groupUsers.add(user);
			}
		}
		
		return groupUsers;
	}
}

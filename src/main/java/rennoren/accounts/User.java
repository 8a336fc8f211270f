package rennoren.accounts;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONString;

import app.error.Json;
import app.error.WrappedException;
import rennoren.RennoRenApp;
import rennoren.dto.HexEncoder;

public class User implements JSONString
{
	private String username;
	private String fullName;
	private String email;
	private String passwordHash; // salt$digest, or an unsalted digest written by older versions
	
	private String groupName;
	private Group group;

	public User()
	{
	}

	public User(Json json)
	{
		try
		{
			username = json.getString("username");
			fullName = json.getString("fullname");
			email = json.getString("email");
			groupName = json.getString("group");
			
			passwordHash = json.getString("password");
		}
		catch (WrappedException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getFullName()
	{
		return fullName;
	}

	public void setFullName(String fullname)
	{
		this.fullName = fullname;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

    /**
     * Checks if an unencoded password matches the user's password.  Use
     * hashPassword() first if you need to generate a hash.
     * @param password an unencoded password text
     * @return true if the password matches
     */
	public boolean checkPassword(String password)
	{
        try
        {
		    int saltEnd = this.passwordHash.indexOf('$');
		    String passwordHash = hashPassword(password, (saltEnd == -1) ? null : this.passwordHash.substring(0, saltEnd));
            return this.passwordHash.equals(passwordHash);
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new RuntimeException("couldn't encode password (1)");
        }
	}

    /**
     * Set the user's password, specified in unencoded text.  It will be encoded
     * before storing it.
     *
     * @param password an unencoded password
     */
	public void setPassword(String password)
	{
        try
        {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            this.passwordHash = hashPassword(password, HexEncoder.encode(salt));
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new RuntimeException("couldn't encode password (2)");
        }
	}

    public String getPasswordHash()
    {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash)
    {
        this.passwordHash = passwordHash;
    }
	
	public String getGroupName()
	{
		return groupName;
	}
	
	public void setGroupName(String group)
	{
		this.groupName = group;
	}
	
	public Group getGroup()
	{
		return RennoRenApp.groupStore.getGroup(groupName);
	}
	
	public void setGroup(Group group)
	{
		groupName = group.getName();
		this.group = group;
	}
	
	@Override
	public String toJSONString()
	{
		Json json;

		try
		{
			json = new Json().put("username", username).put("fullname", fullName).put("email", email).put("password", passwordHash).put("group", groupName);
		}
		catch (WrappedException ex)
		{
			throw new RuntimeException(ex);
		}

		return json.toString();
	}

    /**
     * With a salt: the salt, "$" and the PBKDF2 digest. Without one (null): the unsalted SHA-1
     * digest of older users files.
     */
    public static String hashPassword (String clearTextPassword, String salt)
            throws NoSuchAlgorithmException
    {
        if (salt != null)
        {
            try
            {
                PBEKeySpec spec = new PBEKeySpec(clearTextPassword.toCharArray(), salt.getBytes(), 100000, 256);
                return salt + "$" + HexEncoder.encode(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
            }
            catch (InvalidKeySpecException ex)
            {
                throw new RuntimeException(ex);
            }
        }

        // getInstance() method is called with algorithm SHA-1
        MessageDigest sha = MessageDigest.getInstance("SHA");

        // calculate message digest of the input string
        // returned as array of byte
        sha.update(clearTextPassword.getBytes());

        // digest() method is called to calculate message digest
        //  of an input and return array of byte
        return HexEncoder.encode(sha.digest());
    }
}

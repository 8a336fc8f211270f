/*
 * Issues short random IDs that stand for playlist or song IDs for six hours. They are held in two
 * separate in-memory maps owned by a single, lazily created instance. The create methods store the
 * target with an expiry time and return the new ID, and the get methods map an ID back to its
 * target or null. Lookups do not check the time, so expirePlaylistLinks and expireSongLinks must
 * be called to drop expired entries.
 */
package rennoren;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ShareLinkManager
{
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int ID_LENGTH = 5;
    /**
     * SecureRandom makes the IDs hard to predict. With 36 characters and a length of 5 there are
     * 36^5 = 60,466,176 possible IDs.
     */
    private static Random random = new SecureRandom();
    private static final int EXPIRY_HOURS = 6;
    private static ShareLinkManager instance;
    
    private Map<String, LinkProperties> playlistLinks = new HashMap<>();
    private Map<String, LinkProperties> songLinks = new HashMap<>();
    
    private ShareLinkManager()
    {}
    
    public static ShareLinkManager getInstance()
    {
        if(instance == null)
            instance = new ShareLinkManager();
        
        return instance;
    }
    
    public void expirePlaylistLinks()
    {
        Calendar now = Calendar.getInstance();
        // IDs are gathered first and removed afterwards, because removing entries from the map
        // while iterating its entry set would throw ConcurrentModificationException.
        List<String> idsToExpire = new ArrayList<>();
        
        for(Map.Entry<String, LinkProperties> linkIdObj : playlistLinks.entrySet())
        {
            // An entry expires once its time is strictly before now; at exactly its expiry instant
            // it is kept.
            if(linkIdObj.getValue().expiration.compareTo(now) < 0)  /* Expired */
                idsToExpire.add(linkIdObj.getKey());
        }
        
        removeExpired(playlistLinks, idsToExpire);
    }
    
    public void expireSongLinks()
    {
        Calendar now = Calendar.getInstance();
        List<String> idsToExpire = new ArrayList<>();

        for(Map.Entry<String, LinkProperties> linkIdObj : songLinks.entrySet())
        {
            if(linkIdObj.getValue().expiration.compareTo(now) < 0)  /* Expired */
                idsToExpire.add(linkIdObj.getKey());
        }

        removeExpired(songLinks, idsToExpire);
    }
    
    private void removeExpired(Map<String, LinkProperties> links, List<String> idsToExpire)
    {
        for(String key : idsToExpire)
            links.remove(key);
    }
    
    public String createPlaylistLink(String playlistPersistentId)
    {
        String uniqueId = generateId();
        Calendar expiration = Calendar.getInstance();
        // Adds six hours to the current time; for example, a link created at 10:15 expires at
        // 16:15.
        expiration.add(Calendar.HOUR, EXPIRY_HOURS);
        playlistLinks.put(uniqueId, new LinkProperties(playlistPersistentId, expiration));
        return uniqueId;
    }
    
    public String getPlaylistId(String playlistLinkId)
    {
        LinkProperties linkProperties = playlistLinks.get(playlistLinkId);
        
        if(linkProperties == null)
            return null;
        else
            return linkProperties.linkTarget;
    }
    
    public String createSongLink(String songId)
    {
        String uniqueId = generateId();
        Calendar expiration = Calendar.getInstance();
        expiration.add(Calendar.HOUR, EXPIRY_HOURS);
        songLinks.put(uniqueId, new LinkProperties(songId, expiration));
        return uniqueId;
    }
    
    public String getSongId(String songLinkId)
    {
        LinkProperties linkProperties = songLinks.get(songLinkId);
        
        if(linkProperties == null)
            return null;
        else
            return linkProperties.linkTarget;
    }
    
    private static String generateId()
    {
        char[] buf = new char[ID_LENGTH];

        for (int i = 0; i < buf.length; i++)
            buf[i] = ID_CHARS.charAt(random.nextInt(ID_CHARS.length()));

        return new String(buf);
    }
    
    /**
     * Holds a link's target ID and its expiry time, for both the playlist map and the song map.
     */
    private static class LinkProperties
    {
        public String linkTarget;
        public Calendar expiration;
        
        LinkProperties(String id, Calendar expiration)
        {
            this.linkTarget = id;
            this.expiration = expiration;
        }
    }
}

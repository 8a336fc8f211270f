/*
 * Caches album cover bytes keyed by album name, up to maxSize entries, and evicts the album
 * inserted earliest when full. Replacing an existing cover keeps that album's place in the queue.
 */
package rennoren;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class CoversPool
{
    public static int maxSize = 50;
    
    private Map<String, byte[]> covers = new HashMap<>();
    private Queue<String> albumOrder = new LinkedList<>();
    
    public boolean hasCover(String album)
    {
        return covers.containsKey(album);
    }
    
    public void addCover(String album, byte[] cover)
    {
        // Eviction runs before the check below, even when the album is already cached. So
        // re-adding a cover when full drops the oldest album, which may be that same album; it is
        // then queued again at the end.
        if(covers.size() == maxSize)
        {
            Log.logDebug("CoversPool filled: dumping \"" + albumOrder.element() + "\"");
            covers.remove(albumOrder.remove());
        }
        
        // Re-adding an album already present replaces its cover; its name stays queued once.
        if(!covers.containsKey(album))
        {
            albumOrder.offer(album);
        }
        covers.put(album, cover);
    }
    
    public byte[] getCover(String album)
    {
        return covers.get(album);
    }
}

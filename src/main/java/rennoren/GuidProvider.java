/*
 * Keeps a five-character random identifier in a file named guid under RennoRenApp.dataDirectory.
 * The constructor creates and fills the file only if it is missing. getGuid returns the value held
 * in memory, or reads it lazily from the file's first line.
 */
package rennoren;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

public class GuidProvider
{
    private static final String guidFilePath = RennoRenApp.dataDirectory + "/guid";
    private String guid;
    
    public GuidProvider() throws IOException
    {
        File guidFile = new File(guidFilePath);
        
        if(!guidFile.exists())
            createGuidFile(guidFile);
    }
    
    /**
     * When the file is created here, the value is also kept in memory, so getGuid skips reading
     * the file for the rest of this run.
     */
    private void createGuidFile(File guidFile) throws IOException
    {
        guidFile.createNewFile();
        FileWriter out = new FileWriter(guidFile);
        guid = generateGuid();
        out.write(guid);
        out.close();
    }
    
    public String getGuid() throws IOException
    {
        if(guid == null)
        {
            try (BufferedReader in = new BufferedReader(new FileReader(new File(guidFilePath))))
            {
                guid = in.readLine();
            }
        }
        
        return guid;
    }
    
    /**
     * Each of the five characters is drawn uniformly with java.util.Random from the 62-character
     * alphabet string.
     */
    private String generateGuid()
    {
        int NUM_CHARS = 5;
        final String chars = "abcdefghijklmonpqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random r = new Random();
        char[] buf = new char[NUM_CHARS];

        for (int i = 0; i < buf.length; i++)
        {
            buf[i] = chars.charAt(r.nextInt(chars.length()));
        }

        return new String(buf);
    }
}

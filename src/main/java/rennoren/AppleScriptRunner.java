/*
 * Runs one AppleScript command through osascript -e and returns the first line of its standard
 * output, or null when it prints nothing, after waiting for the process to exit.
 */
package rennoren;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Provides a simple method to run AppleScript
 */
public class AppleScriptRunner
{
    public static String runAppleScript(String command) throws IOException, InterruptedException
    {
        String scriptArray[] = new String[3];
        scriptArray[0] = "osascript";
        scriptArray[1] = "-e";
        scriptArray[2] = command;
        Process proc = Runtime.getRuntime().exec(scriptArray);

        BufferedReader in = new BufferedReader(
            new InputStreamReader(proc.getInputStream()));
        // Any later output lines are ignored.
        String result = in.readLine();
        in.close();
        
        proc.waitFor();
        proc.destroy();
        
        return result;
    }
}

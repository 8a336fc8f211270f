/*
 * Streams a file's bytes into an HTTP response, either as a whole-file stream copy or as a byte
 * range read through a random-access file. sendFile picks the path from the static slowMode flag,
 * which starts false and is only read in this class; in slow mode sendFileRange pauses 300 ms
 * before writing each 10240-byte chunk. copyFile logs and rethrows every failure. sendFileRange
 * logs and swallows its IO errors, so its callers never see them.
 */
package rennoren.dto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.mortbay.jetty.EofException;

import rennoren.Log;

public class FileSender {

    private static final int bufferSize = 10240;
    private static boolean slowMode = false;

    /**
     * Whether the IOException comes from copyFile or sendFileRange, it is logged here and rethrown
     * to the caller.
     */
    public static void sendFile(HttpServletResponse response, File file) throws IOException {
        try {
            if (slowMode) {
                sendFileRange(response, file, 0L, file.length());
            } else {
                copyFile(response.getOutputStream(), file);
            }
            return;
        } catch (IOException ex) {
            Log.logWarn("IO Exception: " + file);
            throw ex;
        }
    }

    public static void sendFileRange(HttpServletResponse response, File file, long start, long length) {
        byte[] buffer = new byte[bufferSize];
        int read;
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(file, "r");
            OutputStream output = response.getOutputStream();
            // When the requested length equals the file size and slow mode is off, the file is
            // copied from its current position, which is 0 right after opening, with no byte
            // counting.
            if (randomAccessFile.length() == length && !slowMode) {
                while ((read = randomAccessFile.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
            } else {
                long toRead = length;
                randomAccessFile.seek(start);
                while ((read = randomAccessFile.read(buffer)) > 0) {
                    // In slow mode every chunk is delayed
                    if (slowMode) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException ex) {
                        }
                    }
                    // toRead goes negative on the chunk that passes the end of the range, and that
                    // chunk is cut to the remainder: for length 15000, the first read of 10240
                    // leaves 4760 and is written whole; the second read of 10240 leaves -5480, so
                    // -5480 + 10240 = 4760 bytes are written and the loop stops.
                    if ((toRead -= read) > 0) {
                        output.write(buffer, 0, read);
                    } else {
                        output.write(buffer, 0, (int) toRead + read);
                        break;
                    }
                }
            }
        } catch (EofException ex) {
            Log.logInfo("Connection reset by client");
        } catch (FileNotFoundException ex) {
            Log.logWarn("FILE WAS NOT FOUND: " + file);
        } catch (IOException ex) {
            Log.logWarn("IO Exception: " + file);
        } finally {
            // The file is closed even after a failure, and any error from close is ignored.
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    public static void copyFile(OutputStream outputStream, File file)
        throws IOException {
        InputStream fileStream = null;
        try {
            fileStream = new FileInputStream(file);
            // IOUtils.copy reads until the end of the file. The finally block closes the file
            // stream quietly, but the output stream stays open.
            IOUtils.copy(fileStream, outputStream);
        } catch (EofException ex) {
            Log.logInfo("Connection reset by client");
            throw ex;
        } catch (FileNotFoundException ex) {
            Log.logWarn("FILE WAS NOT FOUND: " + file);
            throw ex;
        } catch (IOException ex) {
            Log.logWarn("IO Exception: " + file);
            throw ex;
        } finally {
            IOUtils.closeQuietly(fileStream);
        }
    }
}

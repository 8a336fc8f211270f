package rennoren;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.framebody.FrameBodyAPIC;

// Class to keep track of the various tags associated with a song
public class Track {
  public enum SortOrder {
    ASC, DESC;

    public static SortOrder[] copyValues() {
      return values().clone();
    }

    /**
     * Takes the exact constant name, "ASC" or "DESC". Any other value throws
     * IllegalArgumentException.
     */
    public static SortOrder fromName(String name) {
      return Enum.valueOf(SortOrder.class, name);
    }
  }

  public String id;
  public String persistentId;
  public String name;
  public String fileUrl;

  // Extended id3 fields
  public String fileFormat;
  public String artist;
  public String album;
  public String genre;
  public String rating;
  public Integer trackNumber;

  public boolean canRate = true;

  /**
   * Returns the embedded cover picture re-encoded as JPEG bytes. Errors from decoding or writing
   * the image propagate to the caller.
   */
  public byte[] extractCoverArt() throws Exception {
    AudioFile audioFile = null;
    BufferedImage image = null;

    // Only show jaudiotagger warnings in dev mode
    Logger.getLogger("org.jaudiotagger").setLevel(Settings.getSetting(Settings.Directive.DEV).equals("false") ? Level.OFF : Level.WARNING);

    // Open the file; log and rethrow if it can't be opened
    try {
      audioFile = AudioFileIO.read(getFile());
    } catch (Exception ex) {
      Log.logWarn("Couldn't open file to try extracting cover");
      throw ex;
    }

    // Try to get the image
    TagField imageField = audioFile.getTag().getFields(FieldKey.COVER_ART).get(0);
    // Only embedded ID3v2 picture frames are decoded. Other tag formats and pictures given by URL
    // leave image null.
    if (imageField instanceof AbstractID3v2Frame) {
      FrameBodyAPIC imageFrameBody = (FrameBodyAPIC) ((AbstractID3v2Frame) imageField).getBody();

      if (!imageFrameBody.isImageUrl()) {
        byte[] imageRawData = (byte[]) imageFrameBody.getObjectValue("PictureData");
        image = ImageIO.read(new ByteArrayInputStream(imageRawData));
      }
    }

    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    // The picture is re-encoded as JPEG whatever its stored format, so callers always get JPEG
    // bytes.
    ImageIO.write(image, "jpeg", outputStream);
    return outputStream.toByteArray();
  }

  public File getFile() {
    String fileName;
    try {
      // Replace '+' with %2B first so a literal '+' survives decoding
      fileName = URLDecoder.decode(fileUrl.replace("+", "%2B"), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Every Java platform supports UTF-8, so this is wrapped unchecked rather than declared.
      throw new RuntimeException(e);
    }

    // Strips the leading 'file://localhost' from the decoded URL
    fileName = fileName.substring(16).trim();

    return new File(fileName);
  }
}

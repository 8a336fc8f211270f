/*
 * Imports a library XML file into a SongLibrary in three separate passes over the same file:
 * tracks first, then playlist names, then the tracks each playlist holds. Each pass gets a fresh
 * reader from XmlReaderFactory and its own handler, so no parsing state carries from one pass to
 * the next.
 */
package rennoren.itunes;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import rennoren.library.SongLibrary;

public class ITunesImporter {

	private ITunesImporter() {
	}


	public static void importLibrary(SongLibrary db, File iTunesXML) throws SAXException, ParserConfigurationException,
			IOException {

		// The file is given to the parser as a URI string, so each parse opens it again.
		String iTunesXMLLocation = iTunesXML.toURI().toString();
		XMLReader parser = XmlReaderFactory.createXmlReader();
		TracksHandler songItemsProcessor = new TracksHandler(db);
		// The string fields are null until reset; each Track ID key resets them again.
		songItemsProcessor.resetState();
		parser.setContentHandler(songItemsProcessor);
		parser.parse(iTunesXMLLocation);
		// A new reader for each pass; the handlers share only the library.
		parser = XmlReaderFactory.createXmlReader();
		PlaylistsHandler playlistsProcessor = new PlaylistsHandler(db);
		parser.setContentHandler(playlistsProcessor);
		parser.parse(iTunesXMLLocation);
		parser = XmlReaderFactory.createXmlReader();
		PlaylistMembershipHandler membershipProcessor = new PlaylistMembershipHandler(db);
		parser.setContentHandler(membershipProcessor);
		parser.parse(iTunesXMLLocation);

	}

}

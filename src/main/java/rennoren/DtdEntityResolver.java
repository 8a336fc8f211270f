/*
 * Resolves external entities for a SAX parser. Only the Apple PropertyList DTD system ID is
 * answered, from a copy on the class path. Every other entity resolves to empty input, so the
 * parser never reaches out to fetch one.
 */
package rennoren;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DtdEntityResolver implements EntityResolver {

    /**
     * Nothing in this class assigns or reads this field.
     */
    @SuppressWarnings("unused")
    private String licenseFile;

    public DtdEntityResolver() {
    }

    /*
     * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String,
     * java.lang.String)
     */
    @Override
    public InputSource resolveEntity(String publicID, String systemID)
            throws SAXException, IOException {
        // An exact string match on the system ID. The public ID is ignored.
        if ((systemID != null)
                && systemID.equals("http://www.apple.com/DTDs/PropertyList-1.0.dtd")) {
            // A relative resource name resolves against this class's package, that is
            // rennoren/resources/PropertyList-1.0.dtd on the class path. The reader decodes it
            // with the platform default charset.
            InputStream dtdFileStream = this.getClass().getResourceAsStream(
                    "resources/PropertyList-1.0.dtd");

            return new InputSource(new InputStreamReader(dtdFileStream));
        }

        // Never fetch other external entities
        return new InputSource(new StringReader(""));

    }
}

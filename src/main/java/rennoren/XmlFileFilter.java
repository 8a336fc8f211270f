package rennoren;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Lets the chooser show folders and .xml files only.
 */
public class XmlFileFilter extends FileFilter {
    @Override
    public boolean accept(File file) {
        return file.isDirectory() || file.getName().toLowerCase().endsWith(".xml");
    }

    @Override
    public String getDescription() {
        return "XML files (*.xml)";
    }
}

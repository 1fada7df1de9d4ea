/*
 * Accepts a file when it can be opened and handed to a new XML pull parser. Any exception stores a
 * Spanish KML error message and rejects the file. No parse events are pulled, so acceptance
 * depends only on opening the stream and creating the parser.
 */
package ibc.mobile.sport.filters;

import java.io.File;
import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

final public class ValidKMLFile implements ValidFileFilter {

    String errormsg = "";

    @Override
    public boolean accept(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(in, null);
        } catch (Exception e) {
            errormsg = "Archivo KML inv\u00e1lido!";
            return false;
        }
        return true;
    }

    @Override
    public String getErrorMsg() {
        return(errormsg);
    }

}

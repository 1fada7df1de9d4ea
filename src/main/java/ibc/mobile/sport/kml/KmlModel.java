/*
 * Assembles a KML document as text. Point placemarks and line placemarks are collected in two
 * lists, and toString rebuilds the whole file on each call. It writes a fixed header of styles,
 * then every point placemark, then every line placemark, then the closing tags. The point and line
 * models render their own text; this class only orders that text and supplies the styles they
 * refer to by id: loggerdefault for lines, and icon styles that a placemark selects through its
 * icon name. writeHeader and writeFooter append to the shared builder, so calling them outside
 * toString adds text that the next toString discards.
 */
package ibc.mobile.sport.kml;

import ibc.mobile.sport.utils.LineBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KmlModel {
    private String iconName = null;
    /**
     * Point placemarks, written in insertion order before all the lines.
     */
    private List<PlacemarkModel> placemarks = new ArrayList<>();
    /**
     * Line placemarks, written in insertion order after all the points.
     */
    private List<LinePlacemarkModel> placelines = new ArrayList<>();


    /**
     * Output buffer shared by writeHeader, writeFooter and toString; toString replaces it at the
     * start of each call.
     */
    private LineBuilder builder = new LineBuilder();

    /**
     * Writes the XML declaration, opens kml and Document, and defines every style the placemarks
     * can point to. Document is left open here, so writeFooter must follow once the placemarks
     * have been appended.
     */
    public void writeHeader() {
        // This only declares UTF-8; the actual bytes depend on whoever writes the returned string
        // out.
        builder.addLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        builder.addLine("<kml xmlns=\"http://earth.google.com/kml/2.2\">");
        builder.addLine("<Document>");
        // loggerdefault is the style that LinePlacemarkModel always references through styleUrl
        // #loggerdefault. Its IconStyle affects only icons, while its LineStyle sets how every
        // track line is drawn.
        builder.addLine("<Style id='loggerdefault'>");
        // KML colours are four hex pairs in alpha, blue, green, red order. colorMode random tells
        // the viewer to vary the colour randomly from this base.
        builder.addLine("<IconStyle><color>FFFFCC00</color><colorMode>random</colorMode></IconStyle>");
        // The line colour uses the same alpha, blue, green, red order, and every line placemark
        // gets a width of 7 pixels.
        builder.addLine("<LineStyle><color>ff0000ff</color><width>7</width></LineStyle>");
        builder.addLine("</Style>");
        // Each icon style pairs an id with an image under files/ and a scale of 1.6 times the
        // default icon size. The files/ path is relative, so the viewer resolves it against the
        // location of the KML file itself. A PlacemarkModel whose icon name equals one of these
        // ids gets that image; a name that matches no id gets no icon from this header.
        builder.addLine("<Style id='anchorage'><IconStyle><Icon><href>files/anchorage.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bamc'><IconStyle><Icon><href>files/bamc.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bamct'><IconStyle><Icon><href>files/bamct.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bamlam'><IconStyle><Icon><href>files/bamlam.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bamlamt'><IconStyle><Icon><href>files/bamlamt.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bamnamct'><IconStyle><Icon><href>files/bamnamct.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bamnamlbt'><IconStyle><Icon><href>files/bamnamlbt.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bamnct'><IconStyle><Icon><href>files/bamnct.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bamnlbt'><IconStyle><Icon><href>files/bamnlbt.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        // Adding an icon takes one line here, with its id, an href naming a file under files/, and
        // placemarks using that id as their icon name; all three have to agree.
        builder.addLine("<Style id='bnamct'><IconStyle><Icon><href>files/bnamct.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bnamlbt'><IconStyle><Icon><href>files/bnamlbt.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bnamnct'><IconStyle><Icon><href>files/bnamnct.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bnamnlbt'><IconStyle><Icon><href>files/bnamnlbt.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bnrnct'><IconStyle><Icon><href>files/bnrnct.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bnrnlbt'><IconStyle><Icon><href>files/bnrnlbt.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='brbc'><IconStyle><Icon><href>files/brbc.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='brbct'><IconStyle><Icon><href>files/brbct.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='brblb'><IconStyle><Icon><href>files/brblb.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='brblbt'><IconStyle><Icon><href>files/brblbt.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='brc'><IconStyle><Icon><href>files/brc.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='brct'><IconStyle><Icon><href>files/brct.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='brlr'><IconStyle><Icon><href>files/brlr.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='brlrt'><IconStyle><Icon><href>files/brlrt.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='brvrc'><IconStyle><Icon><href>files/brvrc.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='brvrct'><IconStyle><Icon><href>files/brvrct.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='brvrlr'><IconStyle><Icon><href>files/brvrlr.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='brvrlrt'><IconStyle><Icon><href>files/brvrlrt.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bvc'><IconStyle><Icon><href>files/bvc.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bvct'><IconStyle><Icon><href>files/bvct.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bvlv'><IconStyle><Icon><href>files/bvlv.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bvlvt'><IconStyle><Icon><href>files/bvlvt.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bvrvc'><IconStyle><Icon><href>files/bvrvc.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bvrvct'><IconStyle><Icon><href>files/bvrvct.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bvrvlv'><IconStyle><Icon><href>files/bvrvlv.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bvrvlvt'><IconStyle><Icon><href>files/bvrvlvt.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzamc'><IconStyle><Icon><href>files/bzamc.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzamct'><IconStyle><Icon><href>files/bzamct.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzamlam'><IconStyle><Icon><href>files/bzamlam.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzamlamt'><IconStyle><Icon><href>files/bzamlamt.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzbc'><IconStyle><Icon><href>files/bzbc.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzblb'><IconStyle><Icon><href>files/bzblb.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzbrc'><IconStyle><Icon><href>files/bzbrc.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzbrct'><IconStyle><Icon><href>files/bzbrct.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzbrlb'><IconStyle><Icon><href>files/bzbrlb.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzbrlbt'><IconStyle><Icon><href>files/bzbrlbt.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzbvc'><IconStyle><Icon><href>files/bzbvc.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzbvct'><IconStyle><Icon><href>files/bzbvct.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzbvlb'><IconStyle><Icon><href>files/bzbvlb.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzbvlbt'><IconStyle><Icon><href>files/bzbvlbt.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bznrnct'><IconStyle><Icon><href>files/bznrnct.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bznrnlbt'><IconStyle><Icon><href>files/bznrnlbt.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzrc'><IconStyle><Icon><href>files/bzrc.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzrct'><IconStyle><Icon><href>files/bzrct.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzrlr'><IconStyle><Icon><href>files/bzrlr.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzrlrt'><IconStyle><Icon><href>files/bzrlrt.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzrvrc'><IconStyle><Icon><href>files/bzrvrc.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzrvrct'><IconStyle><Icon><href>files/bzrvrct.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzrvrlr'><IconStyle><Icon><href>files/bzrvrlr.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzrvrlrt'><IconStyle><Icon><href>files/bzrvrlrt.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzvc'><IconStyle><Icon><href>files/bzvc.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzvct'><IconStyle><Icon><href>files/bzvct.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzvlv'><IconStyle><Icon><href>files/bzvlv.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzvlvt'><IconStyle><Icon><href>files/bzvlvt.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzvrvc'><IconStyle><Icon><href>files/bzvrvc.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzvrvct'><IconStyle><Icon><href>files/bzvrvct.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzvrvlv'><IconStyle><Icon><href>files/bzvrvlv.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='bzvrvlvt'><IconStyle><Icon><href>files/bzvrvlvt.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        // XML ids are case-sensitive, so an icon name such as Harbour would not pick up the
        // harbour style below.
        builder.addLine("<Style id='fishingarea'><IconStyle><Icon><href>files/fishingarea.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='fishingharbour'><IconStyle><Icon><href>files/fishingharbour.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='harbour'><IconStyle><Icon><href>files/harbour.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='light'><IconStyle><Icon><href>files/light.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='lightgreen'><IconStyle><Icon><href>files/lightgreen.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='lightred'><IconStyle><Icon><href>files/lightred.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='lightwhite'><IconStyle><Icon><href>files/lightwhite.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='lightyellow'><IconStyle><Icon><href>files/lightyellow.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='marina'><IconStyle><Icon><href>files/marina.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='marker'><IconStyle><Icon><href>files/marker.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='obstruction'><IconStyle><Icon><href>files/obstruction.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='obstructionabove'><IconStyle><Icon><href>files/obstructionabove.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='obstructioncoveruncover'><IconStyle><Icon><href>files/obstructioncoveruncover.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='port'><IconStyle><Icon><href>files/port.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='rockcoveruncover'><IconStyle><Icon><href>files/rockcoveruncover.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='rockunderwater'><IconStyle><Icon><href>files/rockunderwater.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='stake'><IconStyle><Icon><href>files/stake.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='starboard'><IconStyle><Icon><href>files/starboard.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        builder.addLine("<Style id='wreck'><IconStyle><Icon><href>files/wreck.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
        // Last style; the Document element opened above stays open until writeFooter.
        builder.addLine("<Style id='wreckdangerous'><IconStyle><Icon><href>files/wreckdangerous.png</href></Icon><scale>1.6</scale></IconStyle></Style>");
    }

    /**
     * Closes the two elements writeHeader opened; writing this before the placemarks, or twice,
     * yields malformed KML.
     */
    public void writeFooter() {
        builder.addLine("</Document>");
        builder.addLine("</kml>");
    }

    /**
     * The list keeps the placemark reference itself, so later changes to that placemark show up in
     * the next toString.
     */
    public void addPlacemark(PlacemarkModel placemark) {
        placemarks.add(placemark);
    }

    /**
     * Line placemarks always render after all point placemarks, whatever order the two add methods
     * were called in.
     */
    public void addLinePlacemark(LinePlacemarkModel line){
        placelines.add(line);
    }

    /**
     * Returns the live list, so adding to it or clearing it changes what toString writes.
     */
    public List<LinePlacemarkModel> getLinePlacemarks() {return placelines;}

    /**
     * Also the live list, not a copy.
     */
    public List<PlacemarkModel> getPlacemarks() {
        return placemarks;
    }

    /**
     * Starting from a fresh LineBuilder on each call makes the result depend only on the current
     * lists, so calling toString twice gives the same text rather than a doubled document.
     * Example: after adding one line and then two points, the output is the header, point 1, point
     * 2, the line, then the footer.
     */
    @Override
    public String toString() {
        builder = new LineBuilder();
        writeHeader();

        // An empty list writes nothing here, so a model with no placemarks still yields a complete
        // document holding only the styles.
        Iterator<PlacemarkModel> pIterator = placemarks.iterator();
        while (pIterator.hasNext()) {
            PlacemarkModel placemark = pIterator.next();
            builder.append(placemark.toString());
        }
        Iterator<LinePlacemarkModel> lIterator = placelines.iterator();
        while (lIterator.hasNext()) {
            LinePlacemarkModel placeline = lIterator.next();
            builder.append(placeline.toString());
        }

        // Must come last so that the closing tags wrap everything appended above.
        writeFooter();
        return builder.toString();
    }

}

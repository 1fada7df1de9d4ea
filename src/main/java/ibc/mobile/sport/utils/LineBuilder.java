package ibc.mobile.sport.utils;

/**
 * Arma un texto línea por línea (KML).
 */
public class LineBuilder {

    private final StringBuilder builder = new StringBuilder();

    // Agrega el texto y un salto de línea
    public LineBuilder addLine(String line) {
        builder.append(line).append('\n');
        return this;
    }

    // Agrega el texto tal cual
    public LineBuilder append(String text) {
        builder.append(text);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}

/*
 * Holds a read-only record of an exported set of points of interest: a length, file path, title,
 * owner email and stamp. Only getters expose the values set in the constructor.
 */
package ibc.mobile.sport.models;

public class ExportedPois {
    /**
     * Length here is an Integer, while ExportedTrack stores its length as a Double.
     */
    private Integer length;
    private String filePath;
    private String title;
    private String ownerEmail;
    private String stamp;

    public ExportedPois(Integer length, String filePath, String title, String ownerEmail, String stamp){
        this.length = length;
        this.filePath = filePath;
        this.title = title;
        this.ownerEmail = ownerEmail;
        this.stamp = stamp;
    }

    public Integer getLength() {
        return length;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getTitle() {
        return title;
    }

    public String getOwnerEmail() {
        return ownerEmail;
    }

    public String getStamp() {
        return stamp;
    }
}

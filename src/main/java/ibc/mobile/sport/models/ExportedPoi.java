/*
 * Holds a read-only record of one exported point of interest: its id, file path, name, owner email
 * and stamp. Values are set once in the constructor and exposed only through getters.
 */
package ibc.mobile.sport.models;

public class ExportedPoi {
    private Integer poiId;
    private String filePath;
    private String name;
    private String ownerEmail;
    /**
     * The stamp is kept as a plain String; nothing here parses or checks its format.
     */
    private String stamp;

    public ExportedPoi(Integer poiId, String filePath, String name, String ownerEmail, String stamp){
        this.poiId = poiId;
        this.filePath = filePath;
        this.name = name;
        this.ownerEmail = ownerEmail;
        this.stamp = stamp;
    }

    public Integer getPoiId() {
        return poiId;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getName() {
        return name;
    }

    public String getOwnerEmail() {
        return ownerEmail;
    }

    public String getStamp() {
        return stamp;
    }
}

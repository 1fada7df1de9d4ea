/*
 * Holds a read-only record of one exported track: its id, file path, name, owner email, start and
 * end stamps, length, scope, backup id and color. The constructor sets every field, and only
 * getters read them back.
 */
package ibc.mobile.sport.models;

public class ExportedTrack {
    private Integer trackId;
    private String filePath;
    private String name;
    private String ownerEmail;
    /**
     * Both stamps are plain Strings, and nothing checks that the end stamp comes after the start
     * stamp.
     */
    private String iniStamp;
    private String endStamp;
    private Double length;
    /**
     * Scope and backupId are stored exactly as passed, and may be null.
     */
    private Integer scope;
    private Integer backupId;
    /**
     * The color String is kept unparsed; no format is enforced here.
     */
    private String color;

    public ExportedTrack(Integer trackId, String filePath, String name, String ownerEmail, String iniStamp, String endStamp, Double length, Integer scope, Integer backupId, String color) {
        this.trackId = trackId;
        this.filePath = filePath;
        this.name = name;
        this.ownerEmail = ownerEmail;
        this.iniStamp = iniStamp;
        this.endStamp = endStamp;
        this.length = length;
        this.scope = scope;
        this.backupId = backupId;
        this.color = color;
    }

    public Integer getTrackId() {
        return trackId;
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

    public String getIniStamp() {
        return iniStamp;
    }

    public String getEndStamp() {
        return endStamp;
    }

    public Double getLength() {
        return length;
    }

    public Integer getScope() {
        return scope;
    }

    public Integer getBackupId() {
        return backupId;
    }

    public String getColor() {
        return color;
    }
}

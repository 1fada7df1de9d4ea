package ibc.mobile.sport.models;

/**
 * A file listed in a picker spinner: name, absolute path, size in bytes and modification time
 * in milliseconds.
 */
public class FileModel {

    private String name;
    private String path;
    private Long size;
    private Long modified;

    public FileModel(String name, String path, Long size, Long modified) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.modified = modified;
    }

    public String getName() {
        return name;
    }

    /**
     * Shown by the spinner's closed view.
     */
    @Override
    public String toString() {
        return name;
    }
}

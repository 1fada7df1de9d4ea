/*
 * Holds three read-only values for a seek bar: a total count, a line count and an initialized
 * flag. There are no setters.
 */
package ibc.mobile.sport.models;

public class AisSeekBarModel {
    /**
     * The only constructor assigns all three fields, so these 0 and false defaults never survive
     * construction; a null argument overrides them with null.
     */
    Integer totalCount = 0;
    Integer lineCount = 0;
    Boolean initialized = false;

    public AisSeekBarModel(Integer totalCount, Integer lineCount, Boolean initialized){
        this.totalCount = totalCount;
        this.lineCount = lineCount;
        this.initialized = initialized;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public Integer getLineCount() {
        return lineCount;
    }

    public Boolean getInitialized() {
        return initialized;
    }
}

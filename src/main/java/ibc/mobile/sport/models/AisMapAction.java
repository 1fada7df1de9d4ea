/*
 * Pairs one vessel with a map action, UPDATE or REMOVE, so both travel as one object; both fields
 * can be replaced by setters, and nothing here rejects null.
 */
package ibc.mobile.sport.models;

public class AisMapAction {
    private MapAction mapAction;
    private AisVesselModel vesselModel;

    public AisMapAction(MapAction mapAction, AisVesselModel vesselModel){
        this.mapAction = mapAction;
        this.vesselModel = vesselModel;
    }

    public MapAction getMapAction() {
        return mapAction;
    }

    public void setMapAction(MapAction mapAction) {
        this.mapAction = mapAction;
    }

    public AisVesselModel getVesselModel() {
        return vesselModel;
    }

    public void setVesselModel(AisVesselModel vesselModel) {
        this.vesselModel = vesselModel;
    }

    /**
     * Only two actions exist, so code that switches on this enum has no other case to handle.
     */
    public enum MapAction{
        UPDATE,
        REMOVE
    }
}

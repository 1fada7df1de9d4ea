package ibc.mobile.sport.comparators;

import ibc.mobile.sport.models.AisVesselModel;

import java.util.Comparator;

public class MssiComparator implements Comparator<AisVesselModel>
{
	// Nulls are at the end
    @Override
    public int compare(AisVesselModel vessel1, AisVesselModel vessel2)
    {
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		// A null mmsi sorts after a non-null one; two null values are equal. Non-null values follow their
		// own compareTo.
		if (vessel1.mmsi == null) return vessel2.mmsi == null ? 0 : 1;
		if (vessel2.mmsi == null) return -1;
        return vessel1.mmsi.compareTo(vessel2.mmsi);
    }
}

package ibc.mobile.sport.comparators;

import ibc.mobile.sport.models.AisVesselModel;

import java.util.Comparator;

public class CPATimeComparator implements Comparator<AisVesselModel>
{
    public static final Double LAST_WORD = 99999999999999.0;
	
	// Nulls are at the end
    @Override
    public int compare(AisVesselModel vessel1, AisVesselModel vessel2)
    {
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");        
		// A null or NaN time on the first vessel sorts it after the second, unless the second has none either.
		if (vessel1.cpaTime == null || vessel1.cpaTime.isNaN()) return (vessel2.cpaTime == null || vessel2.cpaTime.isNaN()) ? 0 : 1;
		if (vessel2.cpaTime == null || vessel1.cpaTime.isNaN()) return -1;		
		// A NaN on the second vessel reaches compareTo, which ranks NaN above every number, so it
		// still sorts last.
		return vessel1.cpaTime.compareTo(vessel2.cpaTime);
    }
}

/*
 * Orders vessels by ascending cpaDistance, putting vessels whose distance is null or NaN after all
 * the others.
 */
package ibc.mobile.sport.comparators;

import ibc.mobile.sport.models.AisVesselModel;

import java.util.Comparator;

public class CPADistanceComparator implements Comparator<AisVesselModel>
{
	// Nulls are at the end
    @Override
    public int compare(AisVesselModel vessel1, AisVesselModel vessel2)
    {
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");		
		// If the first vessel has no usable distance, the result is 1 unless the second has none
		// either, in which case they tie.
		if (vessel1.cpaDistance == null || vessel1.cpaDistance.isNaN()) return (vessel2.cpaDistance == null || vessel2.cpaDistance.isNaN()) ? 0 : 1;
		if (vessel2.cpaDistance == null || vessel1.cpaDistance.isNaN()) return -1;		
		return vessel1.cpaDistance.compareTo(vessel2.cpaDistance);
    }
}

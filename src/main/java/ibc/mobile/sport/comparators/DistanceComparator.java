/*
 * Orders vessels by ascending distanceTo, putting null or NaN distances last.
 */
package ibc.mobile.sport.comparators;

import ibc.mobile.sport.models.AisVesselModel;

import java.util.Comparator;

public class DistanceComparator implements Comparator<AisVesselModel>
{
	// Nulls are at the end
    @Override
    public int compare(AisVesselModel vessel1, AisVesselModel vessel2)
    {
		// Two vessels without a usable distance are equal, which keeps their relative order in a
		// stable sort.
		if ((vessel1.distanceTo == null || vessel1.distanceTo.isNaN()) && (vessel2.distanceTo == null || vessel2.distanceTo.isNaN())) return 0;
		if (vessel1.distanceTo == null || vessel1.distanceTo.isNaN()) return 1;
		if (vessel2.distanceTo == null || vessel1.distanceTo.isNaN()) return -1;
		// Double.compareTo gives ascending order, e.g. 0.5 before 2.0.
		return vessel1.distanceTo.compareTo(vessel2.distanceTo);
    }
}

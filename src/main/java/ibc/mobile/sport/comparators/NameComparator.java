/*
 * Orders vessels by trimmed name, comparing strings lexicographically and treating blank names as
 * LAST_WORD so they sort late.
 */
package ibc.mobile.sport.comparators;

import ibc.mobile.sport.models.AisVesselModel;

import java.util.Comparator;

public class NameComparator implements Comparator<AisVesselModel>
{
    /**
     * Lexicographic comparison means a name such as "abc", or one starting "ZZZZZZZZZZZZZZZ",
     * still sorts after this value.
     */
    public static final String LAST_WORD = "ZZZZZZZZZZZZZZ";
	
	// Blank names are at the end
    @Override
    public int compare(AisVesselModel vessel1, AisVesselModel vessel2)
    {
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");		
		// vessel_name must not be null, or trim throws; names that are only spaces count as blank.
		String word1 = vessel1.vessel_name.trim().equals("")? LAST_WORD : vessel1.vessel_name.trim();
		String word2 = vessel2.vessel_name.trim().equals("")? LAST_WORD : vessel2.vessel_name.trim();
        return word1.compareTo(word2);
    }
}

/*
 * Orders vessels by trimmed call sign, comparing strings lexicographically and treating blank call
 * signs as LAST_WORD so they sort late.
 */
package ibc.mobile.sport.comparators;

import ibc.mobile.sport.models.AisVesselModel;

import java.util.Comparator;

public class CallSignComparator implements Comparator<AisVesselModel>
{
    /**
     * String.compareTo compares UTF-16 code units, so a call sign such as "abc" still sorts after
     * this value, since lowercase letters exceed 'Z'.
     */
    public static final String LAST_WORD = "ZZZZZZZZZZZZZZ";
	
	// Blank call signs are at the end
    @Override
    public int compare(AisVesselModel vessel1, AisVesselModel vessel2)
    {
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		// Whitespace-only values count as blank; call_sign must not be null, or trim throws.
		String word1 = vessel1.call_sign.trim().equals("")? LAST_WORD : vessel1.call_sign.trim();
		String word2 = vessel2.call_sign.trim().equals("")? LAST_WORD : vessel2.call_sign.trim();
        return word1.compareTo(word2);
    }
}

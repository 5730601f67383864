/*
 * Defines the donation SKU strings and collects them in AllSkus. getAllSkus copies that array into
 * a new ArrayList on each call, so callers can change the returned list without touching the
 * array.
 */
package fr.mivodor.donate;

import java.util.ArrayList;

public class Skus {

    public final static String SKU_DONATE_001 = "m_donate_001";
    public final static String SKU_DONATE_002 = "m_donate_002";
    public final static String SKU_DONATE_005 = "m_donate_005";
    public final static String SKU_DONATE_010 = "m_donate_010";

    public final static String SKU_EVERSTREAM_DONATE_001 = "m_esd_001";
    public final static String SKU_EVERSTREAM_DONATE_002 = "m_esd_002";
    public final static String SKU_EVERSTREAM_DONATE_005 = "m_esd_005";


    /**
     * The order here is the order getAllSkus returns: the four plain donation SKUs, then the three
     * everstream ones.
     */
    public static String[] AllSkus = {
            SKU_DONATE_001,
            SKU_DONATE_002,
            SKU_DONATE_005,
            SKU_DONATE_010,

            SKU_EVERSTREAM_DONATE_001,
            SKU_EVERSTREAM_DONATE_002,
            SKU_EVERSTREAM_DONATE_005,

    };

    /**
     * An empty AllSkus gives an empty list.
     */
    public static  ArrayList<String> getAllSkus(){
        ArrayList<String> ret = new ArrayList<String>();
        for ( String sku : AllSkus ) {
            ret.add( sku );
        }
        return ret;
    }

}

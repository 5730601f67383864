package fr.mivodor.donate;

/**
 * These are compile-time constants that other classes inline, so changing one means rebuilding
 * them.
 */
public class Config {

	// Show the banner ad
	public static final boolean SHOW_ADS = true;

	// Offer to consume a donation again (not in release mode)
	public static final boolean CONSUME_PURCHASE = true;

	public static final boolean RELEASE_MODE = false;

	// Check Play's static test SKU "android.test.purchased" in place of m_esd_001
	public static final boolean USE_TEST_SKU = false;
}

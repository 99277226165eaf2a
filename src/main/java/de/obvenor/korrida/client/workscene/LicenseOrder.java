package de.obvenor.korrida.client.workscene;

import de.ixmedor.util.localize.Localizer;
import de.ixmedor.util.stringing.Stringing;
import de.obvenor.korrida.common.LicensePortion;

/**
 * Price calculation for a license order, depending on the buyer's country
 * and whether the buyer is an enterprise
 */
public class LicenseOrder
{
	public final LicensePortion lipo_;
	public final String country_;
	public final boolean countryInEU_;
	public final boolean enterprise_;
	public final String note_;
	public final Double vatPercent_; 

	/**
	 * Round a double by given number of decimals  
	 * @param value Double to round
	 * @param n Number of decimals (digits behind comma)
	 * @return The rounded value
	 */
	private static double round(double value,int n) 
	{
		// Math.rint rounds halves to the even neighbour, e.g. 2.5 gives 2.0.
		if (n==0) return Math.rint(value);
		else
		{
			// Factor becomes 10^n, e.g. n=2 gives 100; a negative n still gives 10.
			double factor=10.0;

			while (n-->1) factor*=10.0; 
			return Math.rint(value*factor)/factor;
		}
	}
	
	public boolean buyerInGermany()
	{
		return Stringing.isContainedIn(country_,"Deutschland","Germany");
	}

	public boolean buyerInEUExGermany()
	{
		return countryInEU_ && !buyerInGermany();
	}

	public boolean buyerInEU()
	{
		return countryInEU_;
	}

	public boolean buyerOutside()
	{
		return !countryInEU_;
	}
	/**
	 * Constructor
	 * @param lipo Transfer object with months and euro-price
	 * @param country The buyers country
	 * @param countryInEU Country is in EU (else buyer is meant to be outside EU)
	 * @param enterprise The buyer is an enterprise
	 */
	public LicenseOrder(LicensePortion lipo,String country,boolean countryInEU,boolean enterprise)
	{
		super();
		lipo_=lipo;
		country_=country;
		countryInEU_=countryInEU;
		enterprise_=enterprise;
		// Every EU buyer, enterprise or not, gets 19 percent; outside the EU this stays null and
		// the VAT getters throw.
		vatPercent_=buyerInEU() ? 19.0 : null;
		// German enterprises, private buyers elsewhere in the EU and private buyers outside the EU
		// get no note (null).
		note_= 	buyerInGermany() && !enterprise_ ? Localizer.localize("Incl19PercVAT") :  
					buyerInEUExGermany() && enterprise_ ? Localizer.localize("VATReversed") : 
						buyerOutside() && enterprise_ ? "Nicht im Inland steuerbare Leistung" : null; 
	}

	public double getNetPrice()
	{
		return lipo_.euros_;
	}
	
	/**
	 * Are net and gross price to be shown separately
	 */
	public boolean useNetAndGross()
	{
		return buyerInGermany() && enterprise_; 
	}
	
	public double getGrossPrice()
	{
		if (vatPercent_==null) throw new IllegalStateException("VAT not available.");
		// Only the gross price is rounded to cents: net 9.99 gives 9.99+1.8981=11.8881, returned
		// as 11.89.
		return round(lipo_.euros_+(lipo_.euros_*vatPercent_)/100.0,2);
	}
	
	/**
	 * The price to label the order with depending on the buyers situation<br> 
	 *  - German enterprises : not available, net and gross price are to be shown separately<br>
	 *  - German private customers : Gross price including the calculated VAT <br>
	 *  - EU private customers ex. Germany : Gross price including the calculated VAT <br>
	 *  - All others : Net price <br>
 	 *  @return The price to show with the order
	 * */
	public double getSinglePrice()
	{
		// Check useNetAndGross first; for German enterprises this throws.
		if (buyerInGermany())
		{
			if (!enterprise_) return getGrossPrice(); 
			else throw new IllegalStateException("Buyer is German enterprise, needs to use net and gross price."); 
		}
		else if (buyerInEUExGermany() && !enterprise_) return getGrossPrice();
		else return getNetPrice();
	}
	
	/**
	 * @return The VAT-Percent applicable or null if VAT is n.a.
	 */
	public Double getVATPercent()
	{
		return vatPercent_; 
	}
	
	/**
	 * @return The VAT to add to the net-price to get the gross price
	 */
	public double getVAT()
	{
		if (vatPercent_==null) throw new IllegalStateException("VAT not available.");
		// Unrounded, so net plus this can differ from getGrossPrice in the last cent.
		return (lipo_.euros_*vatPercent_)/100.0; 
	}
}

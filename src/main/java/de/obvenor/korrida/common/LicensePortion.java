/*
 * Immutable pairing of a month count with a euro price.
 */
package de.obvenor.korrida.common;

public class LicensePortion {
    final public int months_;
    final public double euros_;
    public LicensePortion(int months, double euros) {
        months_ = months; euros_ = euros;
    }
    public String toString()  { return String.valueOf(months_) + " months for " + euros_ + " Euros"; }
    /**
     * Equality ignores euros_, so (3, 9.5) equals (3, 12.0).
     */
    public boolean equals(Object other) { return other instanceof LicensePortion && months_ == ((LicensePortion)other).months_; }
}

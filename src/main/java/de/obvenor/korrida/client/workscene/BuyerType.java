package de.obvenor.korrida.client.workscene;

/**
 * Hat der Käufer ein Enterprise-Konto?
 */
public enum BuyerType {
   /**
    * ENTERPRISE marks a buyer with an enterprise account; PRIVATE marks one without.
    */
   ENTERPRISE, PRIVATE
}

/*
 * Client-side correction adding no behaviour of its own: each constructor binds an empty,
 * JSON-object or JSON-text correction to a CPage by passing both to Correction.
 */
package de.obvenor.korrida.client;

import de.obvenor.korrida.common.Correction;

import org.json.JSONObject;

public class CCorrection extends Correction {

    public CCorrection(CPage page) {
        super(page);
    }

    public CCorrection(JSONObject jo, CPage page) {
        super(jo, page);
    }

    public CCorrection(String json, CPage page) {
        super(json, page);
    }

}

/*
 * Fetches all corrections of one page from a KorridaServiceIF, using the user and project fixed at
 * construction. It returns them as a new observable list of CCorrection bound to that page. The
 * list keeps the order the server sent; CPage sorts it.
 */
package de.obvenor.korrida.client;

import de.obvenor.korrida.common.KorridaServiceIF;
import de.obvenor.korrida.common.exceptions.PageNotFoundException;
import de.obvenor.korrida.common.exceptions.ProjectNotFoundException;
import de.obvenor.korrida.common.exceptions.UserHasNoLicenceException;
import de.obvenor.korrida.common.exceptions.UserNotFoundException;
import de.obvenor.korrida.common.exceptions.UserNotLoggedInException;
import de.obvenor.korrida.common.exceptions.WrongLoginTokenException;

import java.io.IOException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrectionLoader {
	
	private final KorridaServiceIF service_;
	private final CUser user_;
	private final CProject project_;
	
	public CorrectionLoader(KorridaServiceIF service, CUser user, CProject project) {
		service_ = service;
		user_ = user;
		project_ = project;
	}

	public ObservableList<CCorrection> loadElements(CPage page)
			throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException,
				ProjectNotFoundException, PageNotFoundException, JSONException, UserHasNoLicenceException {
		ObservableList<CCorrection> li = FXCollections.observableArrayList();
		
		// The service answers with JSON text, which is parsed here; the user's ID and login token
		// are passed with every request.
		JSONObject jo = new JSONObject(service_.getAllCorrectionsOfPage(user_.getID(), project_.getID(), page.getID(), user_.getLoginToken()));
		KorridaClient.handleWarningInResponse(jo.optString("warning"),user_);
		JSONArray ja = jo.optJSONArray("corrections");
		// A missing or non-array corrections field gives an empty list rather than an error.
		if (ja!=null && ja.length()>0) {
			for (int i=0; i<ja.length(); ++i) { 
				li.add(new CCorrection(ja.getJSONObject(i), page));
			}
		}
		return li;
	}
}

/*
 * Fetches all pages of one project for the stored user and returns them as an observable list of
 * CPage objects. Any "warning" in the JSON reply goes to KorridaClient first, and each entry of
 * "pages" gets a fresh CorrectionLoader bound to this service, user and project.
 */
package de.obvenor.korrida.client;

import de.obvenor.korrida.common.KorridaServiceIF;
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

public class PageLoader {

  private final KorridaServiceIF service_;
  private final CUser user_;
  
  public PageLoader(KorridaServiceIF service, CUser user) {
    service_ = service;
    user_ = user;
  }
  
  public ObservableList<CPage> loadElements(CProject project) throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException, ProjectNotFoundException, JSONException, UserHasNoLicenceException {
    ObservableList<CPage> li = FXCollections.observableArrayList();
    
    // The user's ID and login token go with the project ID; a reply that is not a JSON object
    // throws JSONException.
    JSONObject jo = new JSONObject(service_.getAllPagesOfProject(user_.getID(), project.getID(), user_.getLoginToken()));
    KorridaClient.handleWarningInResponse(jo.optString("warning"), user_);
    JSONArray ja = jo.optJSONArray("pages");
    // A missing or empty "pages" array gives an empty list, not null.
    if (ja != null && ja.length() > 0)
      for (int i = 0; i < ja.length(); i++)
        li.add(new CPage(ja.getJSONObject(i), new CorrectionLoader(service_, user_, project), project));
    return li;
  }
}

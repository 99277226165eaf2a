/*
 * Fetches all projects of a user and returns them as an observable list of CProject objects. Any
 * "warning" in the JSON reply goes to KorridaClient before the "projects" array is read. The user
 * is passed per call rather than held, so one loader can serve several users.
 */
package de.obvenor.korrida.client;

import de.obvenor.korrida.common.KorridaServiceIF;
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

public class ProjectLoader {
  
  private final KorridaServiceIF service_;
  
  public ProjectLoader(KorridaServiceIF service) {
    service_ = service;
  }
  
  public ObservableList<CProject> loadElements(CUser user) throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException, JSONException, UserHasNoLicenceException {
    ObservableList<CProject> li = FXCollections.observableArrayList();
    JSONObject jo = new JSONObject(service_.getAllProjectsOfUser(user.getID(), user.getLoginToken()));
    KorridaClient.handleWarningInResponse(jo.optString("warning"), user);
    JSONArray ja = jo.optJSONArray("projects");
    if (ja != null && ja.length() > 0)
      for (int i = 0; i < ja.length(); i++)
        li.add(new CProject(ja.getJSONObject(i), new PageLoader(service_, user), user));
    return li;
  }
}

/*
 * Client-side user that keeps its projects in a name-sorted list, loaded lazily through a
 * ProjectLoader and cached behind a soft reference. It reads and writes its preferences in the
 * JSON object returned by jo(). getProjectList loads and sorts once, then reuses the cached list
 * until the garbage collector clears it; putProject and the name checks build on that list. The
 * user's licence state is also turned into localized texts.
 */
package de.obvenor.korrida.client;

import de.ixmedor.util.localize.Localizer;
import de.obvenor.korrida.common.User;
import de.obvenor.korrida.common.exceptions.UserHasNoLicenceException;
import de.obvenor.korrida.common.exceptions.UserNotFoundException;
import de.obvenor.korrida.common.exceptions.UserNotLoggedInException;
import de.obvenor.korrida.common.exceptions.WrongLoginTokenException;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import javafx.collections.ObservableList;

import org.json.JSONException;
import org.json.JSONObject;

public class CUser extends User {
	
    /**
     * Compares names with String.compareTo, which is case-sensitive, so "Zeta" sorts before
     * "alpha".
     */
    private static final Comparator<CProject> cmpByName = (p1,p2) -> p1.getName().compareTo(p2.getName());

	private ProjectLoader projectsLoader_;
	private SoftReference<ObservableList<CProject>> projectListRef_;

	public CUser() {}
	
	public CUser(JSONObject jo, ProjectLoader projectsLoader) {
		super(jo);
		projectsLoader_ = projectsLoader;
	}
	
	public CUser(JSONObject jo) {
		super(jo);
	}

    public void setLocale(Locale loc) {
        // Stores the locale's toString form, e.g. de_DE for Locale.GERMANY.
        jo().put("locale",loc.toString());
    }

    public void setZone(ZoneId zone) {
        jo().put("zone",zone.toString());
    }

	public String getPagePresentation() {
		return jo().optString("pagePresentation");
	}

	public void setPagePresentation(String value) {
		jo().put("pagePresentation", value);
	}

	public void set(ProjectLoader projectsLoader) {
		projectsLoader_ = projectsLoader;
	}

	public ObservableList<CProject> getProjectList()
			throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException,
				JSONException, UserHasNoLicenceException {
		ObservableList<CProject> li = projectListRef_!=null ? projectListRef_.get() : null;
		if (li==null) {
			li = projectsLoader_.loadElements(this);
			
			Collections.sort(li, cmpByName);
			
			projectListRef_ = new SoftReference<ObservableList<CProject>>(li);
		}
		return li;
	}

	public int putProject(CProject project)
			throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException,
				JSONException, UserHasNoLicenceException {
		ObservableList<CProject> li = getProjectList();
		// The binary search works only because getProjectList sorted the list with cmpByName. If a
		// project with the same name is already present, it is not added and its current index is
		// returned.
		int p = Collections.binarySearch(li, project, cmpByName);
		if (p<0)
			li.add(p = Math.abs(p)-1, project);
		return p;
	}

	public boolean hasProjectWithNameAndNotID(String name, int id)
			throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException,
				JSONException, UserHasNoLicenceException {
		// Projects with the given ID are ignored, so an existing project checked against its own
		// name is not reported as a clash.
		for (CProject p : getProjectList())
			if (p.getID()!=id && p.getName().equals(name))
				return true;
		return false;
	}	

	public boolean hasProjectWithName(String name)
			throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException,
				JSONException, UserHasNoLicenceException {
		for (CProject p : getProjectList())
			if (p.getName().equals(name))
				return true;
		return false;
	}

	public String getLocalizedLicenceInfo() {
		// The test-licence check comes before the unlimited one; only when neither holds is the
		// expiry from getLicence formatted and appended.
		if (hasTestLicence())
			return Localizer.localize("TestVersionValidUnlimited");
		else if (hasUnlimitedFullLicence())
			return Localizer.localize("LicencedVersionValidUnlimited");
		else
			return Localizer.localize("LicencedVersionValidUntil") + " " + Localizer.formatZonedDateTime(getLicence());
	}

	public String getLocalizedLicenseType() {
		return Localizer.localize(hasTestLicence() ? "TrialVersion" : "LicensedVersion");
	}

	public String getLocalizedLicenseEnd() {
		return Localizer.localize(hasTestLicence() || hasUnlimitedFullLicence() ? "Never" : Localizer.formatZonedDateTime(getLicence()));
	}
}

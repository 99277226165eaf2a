/*
 * Holds a project's pages on the client, loaded on first use through a PageLoader, sorted by page
 * ID and cached behind a soft reference. After the garbage collector clears that reference, the
 * next call reloads. putPage and the URL lookups go through getPageList, so any of them may
 * trigger that load. A loader must be set, by constructor or by set, before the first call.
 */
package de.obvenor.korrida.client;

import de.obvenor.korrida.common.Project;
import de.obvenor.korrida.common.exceptions.ProjectNotFoundException;
import de.obvenor.korrida.common.exceptions.UserHasNoLicenceException;
import de.obvenor.korrida.common.exceptions.UserNotFoundException;
import de.obvenor.korrida.common.exceptions.UserNotLoggedInException;
import de.obvenor.korrida.common.exceptions.WrongLoginTokenException;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Comparator;

import javafx.collections.ObservableList;

import org.json.JSONException;
import org.json.JSONObject;

public class CProject extends Project {

	private static Comparator<CPage> cmpByID = (p1,p2) -> Integer.valueOf(p1.getID()).compareTo(p2.getID());

	 private PageLoader pageLoader_;
	 private SoftReference<ObservableList<CPage>> pageListRef_;

	public CProject(CUser user) {
		super(user);
	}
	
	public CProject(JSONObject jo, CUser user) {
		super(jo, user);
	}

	public CProject(JSONObject jo, PageLoader pageLoader, CUser user) {
		super(jo,user);
		pageLoader_ = pageLoader;
	}

	public void set(PageLoader pageLoader) {
		pageLoader_ = pageLoader;
	}

	public ObservableList<CPage> getPageList()
			throws JSONException, UserNotFoundException, IOException, UserNotLoggedInException,
				WrongLoginTokenException, ProjectNotFoundException, UserHasNoLicenceException {
		ObservableList<CPage> li = pageListRef_!=null ? pageListRef_.get() : null;
		if (li==null) {
			li = pageLoader_.loadElements(this);
			
			Collections.sort(li, cmpByID);
			
			pageListRef_ = new SoftReference<ObservableList<CPage>>(li);
		}
		return li;
	}

	public int putPage(CPage page)
			throws JSONException, UserNotFoundException, IOException, UserNotLoggedInException,
				WrongLoginTokenException, ProjectNotFoundException, UserHasNoLicenceException {
		ObservableList<CPage> li = getPageList();
		// Relies on the ID order set up in getPageList. On a miss p is -(insertion point)-1, so
		// p=-1 becomes index 0.
		int p = Collections.binarySearch(li, page, cmpByID);
		// If a page with this ID is already present it is left as it is and its index is returned;
		// the page passed in is not stored.
		if (p<0)
			li.add(p = Math.abs(p)-1, page);
		return p;
	}

	public boolean hasPageWithURLAndNotID(String url, int id)
			throws JSONException, UserNotFoundException, IOException, UserNotLoggedInException,
				WrongLoginTokenException, ProjectNotFoundException, UserHasNoLicenceException {
		// Skipping the page with the given ID lets an existing page keep its own URL without
		// counting as a duplicate.
		for (CPage p : getPageList())
			if (p.getID()!=id && p.getURL().equals(url))
				return true;
		return false;
	}

	public int getPositionOfPageWithURL(String url)
			throws JSONException, UserNotFoundException, IOException, UserNotLoggedInException,
				WrongLoginTokenException, ProjectNotFoundException, UserHasNoLicenceException {
		int i = 0;
		for (CPage p : getPageList())
			if (p.getURL().equals(url))
				return i;
			else
				++i;
		return -1;
	}	
}

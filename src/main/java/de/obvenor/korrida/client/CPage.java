/*
 * Holds a page's corrections on the client, fetched lazily through a CorrectionLoader and cached
 * behind a soft reference. The first call to getCorrectionList, and the first call after the
 * garbage collector clears the reference, loads the list, sorts it by ID and caches it. Every
 * other method works on that cached list. A loader must be supplied, by the three-argument
 * constructor or by set, before the list is first needed. Lookups by original text scan in list
 * order and stop at the first match.
 */
package de.obvenor.korrida.client;

import de.obvenor.korrida.common.Correction;
import de.obvenor.korrida.common.Page;
import de.obvenor.korrida.common.exceptions.PageNotFoundException;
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

public class CPage extends Page {
	
	/**
	 * Orders corrections by ascending integer ID; both the sort after loading and putCorrection's
	 * binary search depend on this order.
	 */
	private static Comparator<Correction> cmpByID = (a,b) -> Integer.valueOf(a.getID()).compareTo(b.getID()); 

	private CorrectionLoader correctionLoader_;
	/**
	 * Because the JVM may drop a softly held list when memory is short, edits made to it are lost
	 * once it is cleared, and the next access reloads from the loader.
	 */
	private SoftReference<ObservableList<CCorrection>> correctionListRef_;

	public CPage(CProject project) {
		super(project);
	}
	
	public CPage(JSONObject jo, CProject project) {
		super(jo,project);
	}
	
	public CPage(JSONObject jo, CorrectionLoader correctionLoader, CProject project) {
		super(jo,project);
		correctionLoader_ = correctionLoader;
	}

	public void set(CorrectionLoader correctionLoader) {
		correctionLoader_ = correctionLoader;
	}
	
	public ObservableList<CCorrection> getCorrectionList()
		throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException,
			ProjectNotFoundException, PageNotFoundException, JSONException, UserHasNoLicenceException
	{
		ObservableList<CCorrection> li = correctionListRef_!=null ? correctionListRef_.get() : null;
		if (li==null) {
			li = correctionLoader_.loadElements(this);
			
			Collections.sort(li, cmpByID);
			
			correctionListRef_ = new SoftReference<ObservableList<CCorrection>>(li);
		}
		return li;
	}

	public int getNumberOfCorrections()
		throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException,
			ProjectNotFoundException, PageNotFoundException, JSONException, UserHasNoLicenceException
	{
		return getCorrectionList().size();
	}
	
	public int putCorrection(CCorrection corr)
			throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException,
				ProjectNotFoundException, PageNotFoundException, JSONException, UserHasNoLicenceException
		{
			ObservableList<CCorrection> li = getCorrectionList();
			// The binary search needs the list in ID order. A miss returns -(insertion point)-1,
			// e.g. -3 for insertion point 2, and Math.abs(-3)-1 gives 2 back.
			int p = Collections.binarySearch(li, corr, cmpByID);
			if (p<0) {
				li.add(p = Math.abs(p)-1, corr);
			} else {
				// A correction with the same ID is replaced in place, so this method does not
				// leave two entries with one ID.
				li.set(p, corr);
			}
			return p;
		}
	
	public int addCorrection(CCorrection corr)
			throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException,
				ProjectNotFoundException, PageNotFoundException, JSONException, UserHasNoLicenceException
		{
			ObservableList<CCorrection> li = getCorrectionList();
			// Appends at the end whatever the ID, so the returned index is the last position.
			li.add(corr);
			return li.size()-1;
		}

	public boolean hasCorrectionWithOriginalText(String text)
			throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException,
				ProjectNotFoundException, PageNotFoundException, JSONException, UserHasNoLicenceException
	{
		for (Correction corr : getCorrectionList()) {
			if (corr.getOriginal().equals(text)) {
				return true;
			}
		}
		return false;
	}
	
	public int getPositionOfCorrectionWithOriginalText(String text)
			throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException,
				ProjectNotFoundException, PageNotFoundException, JSONException, UserHasNoLicenceException
	{
		int p = 0;
		for (Correction corr : getCorrectionList()) {
			if (corr.getOriginal().equals(text)) {
				return p;
			}
			++p;
		}
		// -1 means that no correction's original text equals text, which includes the empty list.
		return -1;
	}

	public CCorrection getCorrectionWithOriginalText(String text)
			throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException,
				ProjectNotFoundException, PageNotFoundException, JSONException, UserHasNoLicenceException
	{
		for (CCorrection c : getCorrectionList()) {
			if (c.getOriginal().equals(text)) {
				return c;
			}
		}
		return null;
	}
}

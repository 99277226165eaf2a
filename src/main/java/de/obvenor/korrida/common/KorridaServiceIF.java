/*
 * Declares the service's remote operations: account handling, saving, reading and removing
 * projects, pages and corrections, help and country lookups, and license sales. Entities travel as
 * JSON strings, matching Base.serialize and the String-based Base constructors, and calls address
 * them by the id chain user, project, page, correction that mirrors those classes' parent chain.
 * Most data calls also carry a loginToken string, and each method except one declares checked
 * exceptions a caller must handle; MalformedURLException is a subclass of IOException, so catching
 * IOException covers it.
 */
package de.obvenor.korrida.common;

import de.obvenor.korrida.common.exceptions.CorrectionNotFoundException;
import de.obvenor.korrida.common.exceptions.LicenseeDataIncompleteForOrderingException;
import de.obvenor.korrida.common.exceptions.MailAddressNotConfirmedException;
import de.obvenor.korrida.common.exceptions.PageNotFoundException;
import de.obvenor.korrida.common.exceptions.ProjectExistsException;
import de.obvenor.korrida.common.exceptions.ProjectNotFoundException;
import de.obvenor.korrida.common.exceptions.UserExistsException;
import de.obvenor.korrida.common.exceptions.UserHasNoLicenceException;
import de.obvenor.korrida.common.exceptions.UserIsBlockedException;
import de.obvenor.korrida.common.exceptions.UserNotFoundException;
import de.obvenor.korrida.common.exceptions.UserNotLoggedInException;
import de.obvenor.korrida.common.exceptions.UserRegistrationNotConfirmedException;
import de.obvenor.korrida.common.exceptions.WrongLoginTokenException;
import de.obvenor.korrida.common.exceptions.WrongPasswordException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Locale;

/**
 * Interface definition to access the korrida service.
 */
public interface KorridaServiceIF {
	/**
	 * Takes a Locale besides name, password and mail, and declares UserExistsException as its only
	 * specific failure.
	 */
	public String  registerUser(String userName, String password, String mail, Locale locale) throws IOException, UserExistsException;

	/**
	 * Checks a password by numeric user id rather than by name, and answers with a boolean instead
	 * of a String.
	 */
	public boolean isCorrectPassword(int userId, String password) throws UserNotFoundException, IOException, UserHasNoLicenceException;
	/**
	 * Unlike the other account calls it names the user by userName and passes deviceId and
	 * clientVersion; it alone declares UserRegistrationNotConfirmedException.
	 */
	public String  loginUser(String userName, String password, String deviceId, String clientVersion)
	                         throws UserNotFoundException, WrongPasswordException, IOException, UserHasNoLicenceException, UserRegistrationNotConfirmedException;
	/**
	 * Takes the token but, unlike the data calls, declares neither UserNotLoggedInException nor
	 * WrongLoginTokenException.
	 */
	public String  logoutUser(int userId, String loginToken) throws UserNotFoundException, IOException;

	/**
	 * Carries no separate userId, unlike getUser and removeUser beside it.
	 */
	public String  saveUser(String userJson, String loginToken) throws IOException, UserNotFoundException, UserNotLoggedInException, WrongLoginTokenException, UserHasNoLicenceException;
    public String  getUser(int userId, String loginToken) throws IOException, UserNotLoggedInException, WrongLoginTokenException, UserHasNoLicenceException;
    public String  removeUser(int userId, String loginToken) throws IOException, UserNotFoundException, UserNotLoggedInException, WrongLoginTokenException, UserHasNoLicenceException;

    /**
     * The new-project variant declares ProjectExistsException, while saveProject declares
     * ProjectNotFoundException instead.
     */
    public  String saveNewProject(int userId, String projectJson, String loginToken)
                                  throws UserNotFoundException, WrongLoginTokenException, UserNotLoggedInException, IOException, ProjectExistsException, UserHasNoLicenceException;
    public  String saveProject(int userId,  String projectJson, String loginToken)
                               throws UserNotFoundException, ProjectNotFoundException, WrongLoginTokenException, UserNotLoggedInException, IOException, UserHasNoLicenceException;

    /**
     * Declares no ProjectNotFoundException, unlike the page calls that also take a projectId.
     */
    public  String getProject(int userId, int projectId, String loginToken)
                              throws IOException, UserNotFoundException, UserNotLoggedInException, WrongLoginTokenException, UserHasNoLicenceException;
    public  String getAllProjectsOfUser(int userId, String loginToken)
                                       throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException, UserHasNoLicenceException;

    public  String removeProject(int userId, int projectId, String loginToken)
                                 throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException, UserHasNoLicenceException;
    public  String removeAllProjects(int userId, String loginToken)
                                     throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException, UserHasNoLicenceException;

	/**
	 * saveNewPage and savePage differ in that only savePage declares PageNotFoundException.
	 */
	public  String saveNewPage(int userId, int projectId, String pageJson, String loginToken)
	                           throws UserNotFoundException, ProjectNotFoundException, WrongLoginTokenException, UserNotLoggedInException, MalformedURLException, IOException, UserHasNoLicenceException;
	public  String savePage(int userId, int projectId, String pageJson, String loginToken)
	                        throws UserNotFoundException, ProjectNotFoundException, PageNotFoundException, WrongLoginTokenException, UserNotLoggedInException, MalformedURLException, IOException, UserHasNoLicenceException;
	/**
	 * getPage and removePage take a pageId yet declare no PageNotFoundException, which the
	 * correction calls do declare.
	 */
	public  String getPage(int userId, int projectId, int pageId, String loginToken)
	                       throws UserNotFoundException, ProjectNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException, UserHasNoLicenceException;
	public  String getAllPagesOfProject(int userId, int projectId, String loginToken)
	                                    throws UserNotFoundException, ProjectNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException, UserHasNoLicenceException;
	public  String removePage(int userId, int projectId, int pageId, String loginToken)
	                          throws UserNotFoundException, ProjectNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException, UserHasNoLicenceException;
    public  String removeAllPages(int userId, int projectId, String loginToken)
                                  throws UserNotFoundException, ProjectNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException, UserHasNoLicenceException;

	/**
	 * Correction calls need the full user, project and page id chain; only saveCorrection adds
	 * CorrectionNotFoundException.
	 */
	public  String saveNewCorrection(int userId, int projectId, int pageId, String correctionJson, String loginToken)
                                     throws UserNotFoundException, ProjectNotFoundException, PageNotFoundException, WrongLoginTokenException, UserNotLoggedInException, MalformedURLException, IOException, UserHasNoLicenceException;
    public  String saveCorrection(int userId, int projectId, int pageId, String correctionJson, String loginToken)
                                  throws UserNotFoundException, ProjectNotFoundException, PageNotFoundException, WrongLoginTokenException, UserNotLoggedInException, MalformedURLException, IOException, CorrectionNotFoundException, UserHasNoLicenceException;
	public  String getAllCorrectionsOfPage(int userId, int projectId, int pageId, String loginToken)
                                           throws UserNotFoundException, ProjectNotFoundException, PageNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException, UserHasNoLicenceException;
    public  String removeCorrection(int userId, int projectId, int pageId, int correctionId, String loginToken)
                                    throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException, ProjectNotFoundException, PageNotFoundException, UserHasNoLicenceException;
    public  String removeAllCorrections(int userId, int projectId, int pageId, String loginToken)
                                        throws UserNotFoundException, IOException, UserNotLoggedInException, WrongLoginTokenException, ProjectNotFoundException, PageNotFoundException, UserHasNoLicenceException;

	/**
	 * getHelpText, getEUCountryInfo and getLicensePortionInfo take no user id or token.
	 */
	public  String getHelpText(String helpTopic) throws IOException;
	public  String getEUCountryInfo() throws IOException;

	public  String getLicensePortionInfo() throws IOException;
	/**
	 * Takes no loginToken, unlike the data calls; LicenseeDataIncompleteForOrderingException and
	 * MailAddressNotConfirmedException correspond to the two conditions that
	 * Licensee.dataAllowLicenseOrdering tests.
	 */
	public  String buyLicense(int userId, int months, String paymentDataJson, Locale locale)
	                          throws UserNotFoundException, IOException, UserIsBlockedException, MailAddressNotConfirmedException, LicenseeDataIncompleteForOrderingException;
	/**
	 * The only method that declares no checked exception.
	 */
	public  boolean sellsLicenses();
}

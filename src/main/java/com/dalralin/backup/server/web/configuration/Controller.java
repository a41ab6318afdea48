/*
 * Serves the Configuration pages' ZK events. Each menu handler clears the center panel, creates or
 * reattaches its options window, and fills it from the server, user, agent or license facades.
 * Saves run in two steps: a handler validates and shows a busy overlay, then echoes an "onDo..."
 * event that does the work and hides the overlay. The class also drives a license activation
 * wizard (confirmation, method selection, detail and three manual steps) whose windows and typed
 * values live in static fields, so static entry points such as activationCheck and
 * onLicenseExpired can open it. A per-desktop push thread refreshes the server info panel, and
 * desktop cleanup detaches the wizard windows for Configuration pages.
 */
package com.dalralin.backup.server.web.configuration;

import com.dalralin.backup.server.facade.AgentException;
import com.dalralin.backup.server.facade.AgentFacade;
import com.dalralin.backup.server.facade.JettyProperties;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.facade.ServerProperties;
import com.dalralin.backup.server.facade.UserException;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.web.BaseController;
import com.dalralin.backup.server.web.BasePushThread;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.FeatureUtil;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.session.SessionUtil;
import com.dalralin.backup.server.web.session.UserSessionSettings;
import com.dalralin.util.misc.UIInsulator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;

import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zk.ui.util.DesktopCleanup;
import org.zkoss.zk.ui.util.DesktopInit;
import org.zkoss.zkex.zul.Center;
import org.zkoss.zul.Label;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Window;

/**
 * Used as the page controller and also as a ZK desktop init and cleanup listener. Instance fields
 * hold this desktop's option windows; static fields hold the activation wizard's windows and
 * choices, which every instance and static method shares.
 */
public class Controller extends BaseController implements DesktopCleanup, DesktopInit {

    /**
     * The wizard windows are static so the static create methods and the instance event handlers
     * reach the same reference. Most steps null their field after detaching, so the next create
     * call builds a fresh window instead of reusing a detached one.
     */
    protected static ActivationConfirmationWindow activationConfirmationWindow;
    protected static ActivationSelectionWindow activationSelectionWindow;
    protected static ActivationDetailWindow activationDetailWindow;
    protected static ActivationManualWindow activationManualWindow1;
    protected static Window activationManualWindow2;
    protected static Window activationManualWindow3;
    /**
     * Reset to false at the start of every onUpload, and set to true in this class only when the
     * uploaded file passes the name and format checks and manual activation accepts its bytes.
     */
    protected boolean manualActivationFileLoadResult = false;
    public static final String ERROR_STYLE = "font-weight: bold;color:red";
    public static final String SUCCESS_STYLE = "font-weight: bold;color:green";
    /**
     * Searched for as a substring of the activation error text in onDoActivationDetail to choose
     * the more specific "no license for product key" error box.
     */
    public static final String NO_LICENSE_MARKER = "No license found for product key";
    protected Logger logger = LoggerFactory.getLogger(Controller.class);
    /**
     * Sleep interval handed to the PushThread in onCreate, so the server info panel is refreshed
     * roughly once per second while attached.
     */
    protected static final Integer PUSH_REFRESH_MILLIS = 1000;
    /**
     * Pattern used to parse the fixed build timestamp in onServerInfoSetup; if it stops matching
     * that literal, the ParseException is swallowed and no build date is shown.
     */
    protected static String SERVER_BUILD_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
    static final long serialVersionUID = 1L;
    /**
     * Each page URL is loaded into the center panel the first time its menu item is chosen; the
     * created window is cached in the matching instance field below.
     */
    protected static final String USER_OPTIONS_URL = "/Configuration/user-options.zul";
    protected static final String AGENT_OPTIONS_URL = "/Configuration/agent-options.zul";
    protected static final String SERVER_OPTIONS_URL = "/Configuration/server-options.zul";
    protected static final String WEB_SERVER_OPTIONS_URL = "/Configuration/web-server-options.zul";
    protected static final String SERVER_INFO_URL = "/Configuration/server-info.zul";
    protected static final String LICENSE_INFO_URL = "/Configuration/license-info.zul";
    protected static final String RESTART_PROMPT_URL = "/Configuration/restart-prompt.zul";

    // window creation urls
    protected static final String ACTIVATION_CONFIRMATION_STANDALONE_URL = "/Configuration/activation-confirmation.zul";
    protected static final String ACTIVATION_SELECTION_STANDALONE_URL = "/Configuration/activation-selection.zul";
    protected static final String ACTIVATION_MANUAL_STANDALONE_URL = "/Configuration/activation-manual.zul";
    protected static final String ACTIVATION_DETAIL_STANDALONE_URL = "/Configuration/activation-detail.zul";
    protected static final String ACTIVATION_MANUAL_STANDALONE_URL_1 = "/Configuration/activation-manual-1.zul";
    protected static final String ACTIVATION_MANUAL_STANDALONE_URL_2 = "/Configuration/activation-manual-2.zul";
    protected static final String ACTIVATION_MANUAL_STANDALONE_URL_3 = "/Configuration/activation-manual-3.zul";

    // Activation boxes embedded pages
    protected static final String ACTIVATION_STANDALONE_URL = "/Configuration/activation.zul";
    protected static final String ACTIVATION_EMBEDDED_URL = "/Configuration/activation-embedded.zul";
    protected static final String MANUAL_ACTIVATION_EMBEDDED_URL = "/Configuration/manual-activation-embedded.zul";

    // Manual activation key file checks
    public static final String OLD_KEY_FILE_NAME = "righteous";
    public static final String NEW_KEY_FILE_NAME = "dalralin";
    public static final String EXPECTED_KEY_FILE_FORMAT = "octet-stream";
    /**
     * Option windows are cached per controller. They are created on the first menu visit and
     * reattached on later visits, so any unsaved edits survive until the setup method overwrites
     * the fields.
     */
    protected UserOptionsWindow userOptionsWindow;
    protected Window agentOptionsWindow;
    protected ServerOptionsWindow serverOptionsWindow;
    protected WebServerOptionsWindow webServerOptionsWindow;
    protected ServerInfoWindow serverInfoWindow;
    protected LicenseInfoWindow licenseInfoWindow;
    protected Window restartPrompt;
    /**
     * Last yes/no answer from the confirmation window; onCreateActivationConfirmationSetup uses it
     * to restore the radio selection and button label when the window is rebuilt.
     */
    protected static boolean activationConfirmation = false;
    /**
     * Chosen activation method. onDoActivationDetail and setActivationDetailState compare it with
     * "ONLINE" and "MANUAL", and setActivationSelectionState maps "ONLINE" to index 0 and any
     * other value to index 1.
     */
    protected static String activationSelectionString = "ONLINE";
    /**
     * Typed license id and server description, kept between wizard steps so going back refills the
     * detail window and the first manual step can encode them.
     */
    protected static String licenseIdString = "";
    protected static String serverDescriptionString = "";
    /**
     * Started in onCreate and bound to this controller's desktop.
     */
    protected PushThread pushThread;

    /**
     * Server push must be enabled on the desktop before a background thread may update its
     * components, so it is switched on here if needed. The thread is then given this desktop, the
     * session's settings and the refresh interval.
     */
    public void onCreate(Event evt) {
        if (!page.getDesktop().isServerPushEnabled()) {
            page.getDesktop().enableServerPush(true);
        }

        pushThread = new PushThread(page.getDesktop(), SessionUtil.getUserSessionSettings(), PUSH_REFRESH_MILLIS);
        pushThread.start();
    }

    /**
     * Returns at once when the multiple-users feature is on; otherwise shows the single default
     * user's settings.
     */
    public void onUserOptionsSetup() {
        if (FeatureUtil.hasMultipleUsers()) {
            return;
        }
        Center center = getCenterPanel();
        //Clean up all entries before entering a new menu selection
        center.getChildren().clear();

        // Built from the page on the first visit and reattached afterwards; the cast assumes the
        // page's root component is a UserOptionsWindow.
        if (userOptionsWindow == null) {
            userOptionsWindow = (UserOptionsWindow) Executions.createComponents(USER_OPTIONS_URL, center, null);
        } else {
            center.getChildren().add(userOptionsWindow);

        }
        // The username is reloaded on every visit, overwriting any unsaved edit in a reused
        // window.
        User user = EntityManagerFacade.getDefaultUser();
        userOptionsWindow.setUsername(user.getUsername());
    }

    /**
     * Any choice other than "NONE" counts as yes. The state setter then updates the button label
     * and radio index to match.
     */
    public void onActivationConfirmationSelected() {

        if ("NONE".equals(activationConfirmationWindow.getActivationConfirmationString())) {
            setActivationConfirmationState(false);
        } else {
            setActivationConfirmationState(true);
        }
    }

    /**
     * Requires activationConfirmationWindow to be set. True sets the button to the "next" label
     * and selects radio index 1; false sets the "ok" label and selects index 0.
     */
    public static void setActivationConfirmationState(boolean state) {
        activationConfirmation = state;
        if (state) {
            activationConfirmationWindow.setButtonText(ELFunctions.getLabel("Labels.UI.next"));
            activationConfirmationWindow.activationConfirmation.setSelectedIndex(1);
        } else {
            activationConfirmationWindow.setButtonText(ELFunctions.getLabel("Labels.UI.ok"));
            activationConfirmationWindow.activationConfirmation.setSelectedIndex(0);
        }
    }

    /**
     * Expects activationSelectionWindow to have been created; the method radio index is applied to
     * it without a null check. The cancel button is hidden only when a window exists and
     * disableBackButton is true.
     */
    public static void setActivationSelectionState(boolean disableBackButton) {

        int slectedActivationMethodIndex = 0;
        if ((activationSelectionWindow != null) && disableBackButton) {
            activationSelectionWindow.cancelButton.setVisible(false);
        }
        // Example: "MANUAL" gives index 1, "ONLINE" gives index 0, and any other string also gives
        // index 1.
        if ("ONLINE".equals(activationSelectionString)) {
            slectedActivationMethodIndex = 0;
        } else {
            slectedActivationMethodIndex = 1;
        }
        // A WrongValueException from the radio group is printed and ignored, so the window still
        // opens with its default selection.
        try {
            activationSelectionWindow.activationMethodType.setSelectedIndex(slectedActivationMethodIndex);
        } catch (WrongValueException e) {
            e.printStackTrace();
        }
    }

    /**
     * Default server description for the detail step. It returns the local host's textual address,
     * or the empty string when the host name cannot be resolved.
     */
    public static String getLocalHostIp() {
        String result = "";
        try {
            result = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Does nothing when no detail window exists. The license id is filled only when a non-blank
     * value was kept, and the description falls back to the local IP. The OK button reads "next"
     * for the manual method, because a manual step follows.
     */
    public void setActivationDetailState() {
        
        if (activationDetailWindow == null) {
            return;
        }

        int slectedActivationMethodIndex = 0;
        try {
            // Example: a kept license id of "  " trims to length 0, so the field keeps whatever
            // value the page gave it.
            if ((licenseIdString != null) && (licenseIdString.trim().length() > 0)) {
                activationDetailWindow.licenseId.setValue(licenseIdString);
            }
            if ((serverDescriptionString != null) && (serverDescriptionString.trim().length() > 0)) {
                activationDetailWindow.serverDescription.setValue(serverDescriptionString);
            } else {
                activationDetailWindow.serverDescription.setValue(getLocalHostIp());
            }
            if (activationSelectionString.equals("MANUAL")){
                activationDetailWindow.okButton.setLabel(ELFunctions.getLabel("Labels.UI.next"));                
            }
            else {
                activationDetailWindow.okButton.setLabel(ELFunctions.getLabel("Labels.UI.activations-ok"));
            }
        } catch (WrongValueException e) {
            e.printStackTrace();
        }
        
    }    

    /**
     * Reads the yes/no choice into the static flag and detaches the window. The wizard moves on to
     * method selection only on yes; "NONE" ends it there.
     */
    public void onActivationConfirmation() {
        if (activationConfirmationWindow == null) {
            throw new IllegalStateException("ActivationConfirmationWindow object is not available");
        }

        if (activationConfirmationWindow != null) {
            if ("NONE".equals(activationConfirmationWindow.getActivationConfirmationString())) {
                activationConfirmation = false;
            } else {
                activationConfirmation = true;
            }
            // The detached window's static field is left set; onCreateActivationConfirmationSetup
            // replaces it on the next run.
            activationConfirmationWindow.detach();

            if (activationConfirmation) {
                // Passing false keeps the selection window's back button visible, because a
                // confirmation step precedes it on this path.
                onCreateActivationSelectionSetup(false);
            }
        }
    }

    /**
     * Stores the chosen method and validates the window unless "NONE" was chosen. It then detaches
     * the window, clears its field and opens the detail step.
     */
    public void onActivationSelection() {
        if (activationSelectionWindow == null) {
            throw new IllegalStateException("ActivationSelectionWindow object is not available");
        }
        if (activationSelectionWindow != null) {
            retriveActivationSelectionWindowValues();
            if (!"NONE".equals(activationSelectionWindow.getActivationMethodType())) {
                activationSelectionWindow.validate();
            }

            activationSelectionWindow.detach();
            // Cleared so the back handlers and onCreateActivationConfirmationSetup see that the
            // selection step is closed.
            activationSelectionWindow = null;
            onCreateActivationDetailSetup();                
            }
}

    /**
     * Copies the raw field text to the statics, then validates. The busy overlay is shown and
     * onDoActivationDetail is echoed, so the overlay reaches the browser before the activation
     * call runs in the follow-up request.
     */
    public void onActivationDetail() {
        if (activationDetailWindow == null) {
            throw new IllegalStateException("ActivationSelectionWindow object is not available");
        }
        if (activationDetailWindow != null) {
            retriveActivationDetailWindowValues();
            activationDetailWindow.validate();
            Clients.showBusy(ELFunctions.getMessage("Messages.UI.activating-license"), true);
            Events.echoEvent("onDoActivationDetail", activationDetailWindow, null);
        } // end if
    }

    /**
     * Closes manual step one, if it is open, and opens step two.
     */
    public void onManualActivation1() {
        if (activationManualWindow1 != null) {
            activationManualWindow1.detach();
            activationManualWindow1 = null;
        }
        onCreateActivationManual2Setup();            
    
}  

/**
 * Closes manual step two, if it is open, and opens step three, the key-file upload.
 */
public void onManualActivation2() {
    if (activationManualWindow2 != null) {
        activationManualWindow2.detach();
        activationManualWindow2 = null;
    }
    onCreateActivationManual3Setup(); 
}  
    
    /**
     * Copies the method choice into the static. If the window is already gone, nothing changes and
     * the older value survives.
     */
    protected void retriveActivationSelectionWindowValues() {
        if (activationSelectionWindow != null) {
            activationSelectionString = activationSelectionWindow.getActivationMethodType();
        }
    }

    /**
     * Reads getRawText rather than getValue, so the typed text is kept for back navigation even
     * when it would fail the fields' constraints.
     */
    protected void retriveActivationDetailWindowValues() {
        if (activationDetailWindow != null) {
            licenseIdString = activationDetailWindow.licenseId.getRawText();
            serverDescriptionString = activationDetailWindow.serverDescription.getRawText();
        }
    }    
    
	/**
	 * Takes the value of the selected radio item and goes straight to manual step one. The
	 * selection window is detached but its static field is not cleared here.
	 */
	public void onDoActivationSelection() {
		boolean activationOK = false;
		boolean isNotManualActivation = true;

		if (activationSelectionWindow != null) {
		    activationSelectionString = activationSelectionWindow.activationMethodType.getSelectedItem().getValue();            
		    activationSelectionWindow.detach();
                    onCreateActivationManual1Setup();
		} // end if
	}

	/**
	 * Runs as the echo of onActivationDetail, using the validated field values. ONLINE calls the
	 * online activation with the server product code, and MANUAL skips it. The result picks one of
	 * three endings: an error box for an online failure, a success box for an online success, or
	 * manual step one for the manual path.
	 */
	public void onDoActivationDetail() {
		boolean activationOK = false;
		boolean onlineActivation = true;
		licenseIdString = activationDetailWindow.licenseId.getValue();
		serverDescriptionString = activationDetailWindow.serverDescription.getValue();

		// When the method is neither ONLINE nor MANUAL, onlineActivation stays true and
		// activationOK false, so the failure branch below shows an error box.
		if ("ONLINE".equals(activationSelectionString)) {
			long productCode = UIInsulator.getInstance().getServerProductCode();

			try {
				activationOK = UIInsulator.getInstance().runActivation(licenseIdString, serverDescriptionString, productCode);
			} catch (Exception e) {
				logger.error(e, "Messages.UI.activation-failed");
				activationOK = false;
			}
		} else if ("MANUAL".equals(activationSelectionString)) {
			onlineActivation = false;
		}

		// The overlay is hidden before any message box, so the box is not covered by it.
		Clients.showBusy(null, false);
		if (!activationOK && onlineActivation) {
			// Checked in order: null or empty text gives the generic error; text containing
			// NO_LICENSE_MARKER gives the no-license error; text containing "refuse" (for example
			// "Connection refused") gives the connection error; anything else gives the generic
			// error.
			String errorMsg = UIInsulator.getInstance().getActiationErrorMessage();
			if ((errorMsg == null) || errorMsg.length() == 0) {
				showErrorBox("Messages.UI.activation-failed");
                        } else if (errorMsg.indexOf(NO_LICENSE_MARKER) > -1) {
                            showErrorBox("Messages.UI.activation-failed-no-license-found-for-product-key");
                        } else if (errorMsg.indexOf("refuse") > -1) {
                            showErrorBox("Messages.UI.activation-failed-network-connection-refused");
                        } else {
                            showErrorBox("Messages.UI.activation-failed");
			} // end if else
		} else if (activationOK && onlineActivation) {

			try {
				Messagebox.show(ELFunctions.getLabel("Labels.UI.activation-succeeded"), ELFunctions.getLabel("Labels.UI.success"), Messagebox.OK, Messagebox.NONE);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The detail window is detached only after the success box; its static field stays set
			// until the next create or reset.
			activationDetailWindow.detach();
                 } else {
                    activationDetailWindow.detach();
                    onCreateActivationManual1Setup();                      
                }
	}

    /**
     * Validation runs before the overlay appears. The save itself happens in the echoed
     * onDoUserOptionsSave, so the overlay is drawn first.
     */
    public void onUserOptionsSave() {
        if (userOptionsWindow == null) {
            throw new IllegalStateException("UserOptionsWindow object is not available");
        }
        userOptionsWindow.validate();
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.saving-changes"), true);
        Events.echoEvent("onDoUserOptionsSave", userOptionsWindow, null);
    }

    /**
     * Applies the entered username and new password to the default user. Both the success and the
     * UserException branches hide the busy overlay before showing a message box.
     */
    public void onDoUserOptionsSave() {
        if (userOptionsWindow == null) {
            throw new IllegalStateException("UserOptionsWindow object is not available");
        }
        User user = EntityManagerFacade.getDefaultUser();
        String username = userOptionsWindow.getUsername();
        String password = userOptionsWindow.getNewPassword();
        try {
            UserFacade.setUserProperties(user, username, password);
            Clients.showBusy(null, false);
            try {
                Messagebox.show(ELFunctions.getMessageWithParams("Messages.UI.successfully-updated-user"), ELFunctions.getLabel("Labels.UI.success"), Messagebox.OK, Messagebox.NONE);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // Re-running the setup handler reloads the stored username into the window after a
            // successful save.
            Events.echoEvent("onUserOptionsSetup", userOptionsWindow, null);
        } catch (UserException ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Messages.UI.could-not-save-user");
        }
    }

    /**
     * Does nothing outside the standard edition, so agentOptionsWindow stays null there.
     */
    public void onAgentOptionsSetup() {
        if (!FeatureUtil.isStandardEdition()) {
            return;
        }
        Center center = getCenterPanel();
        //Clean up all entries before entering a new menu selection
        center.getChildren().clear();

        if (agentOptionsWindow == null) {
            agentOptionsWindow = (Window) Executions.createComponents(AGENT_OPTIONS_URL, center, null);
        } else {
            center.getChildren().add(agentOptionsWindow);
        }
    }

    /**
     * Same edition gate as the setup. The reset itself runs in the echoed onDoResetPublicKey,
     * after the busy overlay is shown.
     */
    public void onResetPublicKey(ForwardEvent event) {
        if (!FeatureUtil.isStandardEdition()) {
            return;
        }
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.resetting-public-key"), true);
        Events.echoEvent("onDoResetPublicKey", agentOptionsWindow, null);
    }

    /**
     * The edition check is repeated because the echoed event reaches this handler as a separate
     * request.
     */
    public void onDoResetPublicKey() {
        if (!FeatureUtil.isStandardEdition()) {
            return;
        }
        Agent agent = EntityManagerFacade.getDefaultAgent();
        try {
            AgentFacade.resetPublicKey(agent);
            Clients.showBusy(null, false);
            try {
                Messagebox.show(ELFunctions.getMessageWithParams("Messages.UI.successfully-reset-agents-public-key"), ELFunctions.getLabel("Labels.UI.success"), Messagebox.OK, Messagebox.NONE);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        } catch (AgentException ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Messages.UI.could-not-reset-agents-public-key");
        }
    }

    /**
     * If the properties file cannot be read, an error box is shown and the window stays attached
     * with whatever values it held before.
     */
    public void onServerOptionsSetup() {
        Center center = getCenterPanel();
        //Clean up all entries before entering a new menu selection
        center.getChildren().clear();

        if (serverOptionsWindow == null) {
            serverOptionsWindow = (ServerOptionsWindow) Executions.createComponents(SERVER_OPTIONS_URL, center, null);
        } else {
            center.getChildren().add(serverOptionsWindow);
        }
        try {
            ServerProperties properties = ServerFacade.getServerProperties();
            serverOptionsWindow.setHardQuota(properties.getHardQuota());
            serverOptionsWindow.setSoftQuota(properties.getSoftQuota());
            serverOptionsWindow.setTaskHistoryLimit(properties.getTaskHistoryLimit());
        } catch (IOException e) {
            showErrorBox("Messages.UI.could-not-load-server-properties-file");
        }
    }

    /**
     * Assumes onServerOptionsSetup has already created serverOptionsWindow; the save runs in the
     * echoed onDoServerOptionsSave.
     */
    public void onServerOptionsSave(ForwardEvent evt) {
        serverOptionsWindow.validate();
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.saving-changes"), true);
        Events.echoEvent("onDoServerOptionsSave", serverOptionsWindow, null);
    }

    /**
     * Builds a new ServerProperties from the window's hard quota, soft quota and task history
     * limit only; no other fields are copied from the stored file here.
     */
    public void onDoServerOptionsSave(Event evt) {
        ServerProperties properties = new ServerProperties();
        properties.setHardQuota(serverOptionsWindow.getHardQuota());
        properties.setSoftQuota(serverOptionsWindow.getSoftQuota());
        properties.setTaskHistoryLimit(serverOptionsWindow.getTaskHistoryLimit());

        try {
            ServerFacade.setServerProperties(properties);
            Clients.showBusy(null, false);
            try {
                Messagebox.show(ELFunctions.getMessageWithParams("Messages.UI.successfully-updated-server-options"), ELFunctions.getLabel("Labels.UI.success"), Messagebox.OK, Messagebox.NONE);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        } catch (IOException ex) {
            Clients.showBusy(null, false);
            showErrorBox(ex, "Messages.UI.could-not-save-changes-to-server-options");
        }
    }

    /**
     * If loading the web server properties fails, an error box is shown and the method returns,
     * leaving the window attached with its previous values.
     */
    public void onWebServerOptionsSetup() {
        Center center = getCenterPanel();
        //Clean up all entries before entering a new menu selection
        center.getChildren().clear();

        if (webServerOptionsWindow == null) {
            webServerOptionsWindow = (WebServerOptionsWindow) Executions.createComponents(WEB_SERVER_OPTIONS_URL, center, null);
        } else {
            center.getChildren().add(webServerOptionsWindow);
        }
        JettyProperties jettyProperties;
        try {
            jettyProperties = ServerFacade.getJettyProperties();
        } catch (IOException e) {
            showErrorBox(e, "Messages.UI.could-not-load-server-properties-file");
            return;
        }
        webServerOptionsWindow.setHttpEnabled(jettyProperties.isHttpEnabled());
        webServerOptionsWindow.setHttpPort(jettyProperties.getHttpPort());
        webServerOptionsWindow.setHttpMaxConnections(jettyProperties.getHttpMaxConnections());

        webServerOptionsWindow.setSslEnabled(jettyProperties.isSslEnabled());
        webServerOptionsWindow.setSslPort(jettyProperties.getSslPort());
        webServerOptionsWindow.setSslMaxConnections(jettyProperties.getSslMaxConnections());
        webServerOptionsWindow.setSslKeystore(jettyProperties.getSslKeystorePath());
    }

    /**
     * Validates the form, then opens the restart prompt as a top-level highlighted window. The
     * save happens only when the prompt calls one of the two save handlers below.
     */
    public void onWebServerOptionsSave(ForwardEvent evt) {
        if (webServerOptionsWindow == null) {
            throw new IllegalStateException("Web server options window is not available");
        }
        webServerOptionsWindow.validate();

        // A null parent makes the prompt a root component of the current page, not a child of the
        // center panel.
        restartPrompt = (Window) Executions.createComponents(RESTART_PROMPT_URL, null, null);
        restartPrompt.setMaximizable(true);
        restartPrompt.doHighlighted();
    }

    public void onWebOptionsSaveWithRestart(ForwardEvent evt) {
        // saved before the redirect, which drops the events after it
        Events.sendEvent(new Event("onDoWebOptionsSave", webServerOptionsWindow, "true"));
        // The browser is then sent to the restart page; the restart prompt window is not detached
        // on this path.
        Executions.sendRedirect("/restart.zul");
    }

    /**
     * Closes the prompt first, then shows the overlay and echoes the save with "false", so the
     * server is not restarted.
     */
    public void onWebOptionsSaveWithoutRestart(ForwardEvent evt) {
        restartPrompt.detach();
        restartPrompt = null;
        Clients.showBusy(ELFunctions.getMessage("Messages.UI.saving-changes"), true);
        Events.echoEvent("onDoWebOptionsSave", webServerOptionsWindow, "false");
    }

    /**
     * The event data is parsed with Boolean.parseBoolean: "true" in any letter case means restart,
     * and any other text, such as "false", means no restart.
     */
    public void onDoWebOptionsSave(Event evt) {
        Boolean restart = Boolean.parseBoolean(evt.getData().toString());
        JettyProperties properties = getJettyPropertiesFromWindow();
        // On the restart path the thread sleeps two seconds before changeJettyProperties is called
        // with restart set to true; an interrupt just ends the pause early.
        if (restart) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
        }
        try {
            ServerFacade.changeJettyProperties(properties, restart);
        } catch (IOException e) {
            showErrorBox(e, "Messages.UI.could-not-save-changes-to-server-options");
        }
        Clients.showBusy(null, false);
        // Only the no-restart path reloads the form from the saved properties, by echoing the
        // setup event to the same target.
        if (!restart) {
            Events.echoEvent("onWebServerOptionsSetup", evt.getTarget(), null);
        }

    }

    /**
     * Copies the seven HTTP and SSL fields from the window into a new JettyProperties; it throws
     * if the window was never created.
     */
    protected JettyProperties getJettyPropertiesFromWindow() {
        if (webServerOptionsWindow == null) {
            throw new IllegalStateException("Web server options window is not available");
        }
        JettyProperties properties = new JettyProperties();
        properties.setHttpEnabled(webServerOptionsWindow.getHttpEnabled());
        properties.setHttpPort(webServerOptionsWindow.getHttpPort());
        properties.setHttpMaxConnections(webServerOptionsWindow.getHttpMaxConnections());

        properties.setSslEnabled(webServerOptionsWindow.getSslEnabled());
        properties.setSslPort(webServerOptionsWindow.getSslPort());
        properties.setSslMaxConnections(webServerOptionsWindow.getSslMaxConnections());
        properties.setSslKeystorePath(webServerOptionsWindow.getSslKeystore());
        return properties;
    }

    /**
     * Shows a fixed version literal and a fixed build timestamp. The timestamp is parsed with
     * SERVER_BUILD_DATE_FORMAT and reformatted in the session locale's medium date and time style;
     * a parse failure leaves the build date unset.
     */
    public void onServerInfoSetup() {
        Center center = getCenterPanel();
        //Clean up all entries before entering a new menu selection
        center.getChildren().clear();

        if (serverInfoWindow == null) {
            serverInfoWindow = (ServerInfoWindow) Executions.createComponents(SERVER_INFO_URL, center, null);
        } else {
            center.getChildren().add(serverInfoWindow);
        }
        serverInfoWindow.setServerVersion("3.6.1 build 10363");
        DateFormat outputDF = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, SessionUtil.getSelectedLocale());
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(SERVER_BUILD_DATE_FORMAT);
            Date serverBuildDate = sdf.parse("2010/06/03 17:43:00");
            serverInfoWindow.setServerBuildDate(outputDF.format(serverBuildDate));
        } catch (ParseException e) {
            // Do nothing.
        }
    }

    /**
     * The activation button is relabelled for reactivation only when the window is first created
     * and the license is not a trial; a reused window keeps its first label.
     */
    public void onLicenseInfoSetup() {
        Center center = getCenterPanel();
        //Clean up all entries before entering a new menu selection
        center.getChildren().clear();

        if (licenseInfoWindow == null) {
            licenseInfoWindow = (LicenseInfoWindow) Executions.createComponents(LICENSE_INFO_URL, center, null);

            if (!UIInsulator.getInstance().isTrial()) {
                licenseInfoWindow.setActivationButtonText(ELFunctions.getLabel("Labels.UI.reactivations-abbrv"));
            }
        } else {
            center.getChildren().add(licenseInfoWindow);
        }

        DateFormat outputDF = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, SessionUtil.getSelectedLocale());
        // For a trial, the expiry shown is the time limit, if the trial is time limited. For a
        // full license, it is the expiry date, if time-limit reporting is on. Otherwise the "not
        // applicable" label is shown.
        Date expiry = null;
        if (UIInsulator.getInstance().isTrial()) {
            if (UIInsulator.getInstance().isTimeLimited()) {
                expiry = UIInsulator.getInstance().getTimeLimit();
            }
        } else {
            if (UIInsulator.getInstance().isTimeLimitReportEnabled()) {
                expiry = UIInsulator.getInstance().getExpiry();
            }
        }
        licenseInfoWindow.setLicenseKeyExpireDate(expiry != null ? outputDF.format(expiry) : ELFunctions.getLabel("Labels.UI.not-applicable"));
        licenseInfoWindow.setLicenseKeyStatus(UIInsulator.getInstance().isValid()
                ? ELFunctions.getLabel("Labels.UI.valid") : ELFunctions.getLabel("Labels.UI.invalid"));

        // Checked in order: trial, then pooled, then time limited, then perpetual. Example: a
        // non-trial, non-pooled, time-limited license gets the heartbeat label.
        String licenseType = "";
        if (UIInsulator.getInstance().isTrial()) {
            licenseType = ELFunctions.getLabel("Labels.UI.trial-license");
        } else if (UIInsulator.getInstance().isPooledLicense()) {
            licenseType = ELFunctions.getLabel("Labels.UI.pooled-license");
        } else if (UIInsulator.getInstance().isTimeLimited()) {
            licenseType = ELFunctions.getLabel("Labels.UI.heartbeat-license");
        } else {
            licenseType = ELFunctions.getLabel("Labels.UI.perpetual-license");
        }
        licenseInfoWindow.setLicenseType(licenseType);
        // Stays empty when none of the three edition checks match.
        String productType = "";
        if (UIInsulator.getInstance().isStandardEdition()) {
            productType = ELFunctions.getLabel("Labels.UI.standard-edition");
        } else if (UIInsulator.getInstance().isEnterpriseEdition()) {
            productType = ELFunctions.getLabel("Labels.enterprise-edition");
        } else if (UIInsulator.getInstance().isAdvancedEdition()) {
            productType = ELFunctions.getLabel("Labels.UI.advanced-edition");
        }
        licenseInfoWindow.setProductType(productType);
        // A trial shows this placeholder text; any other license shows its actual key.
        String licenseKey = "[Trial Key]";
        if (!UIInsulator.getInstance().isTrial()) {
            licenseKey = UIInsulator.getInstance().getLicenseKey();
        }
        licenseInfoWindow.setLicenseKey(licenseKey);
        licenseInfoWindow.setMaxAgentsAllowed(UIInsulator.getInstance().getLicenseAgentCount().toString());
    }

    /**
     * Looked up by id on this controller's desktop; every setup method clears this panel and puts
     * its own window into it.
     */
    public Center getCenterPanel() {

        Center center = (Center) WebUtil.getComponentById(desktop, "centerPanel");
        return center;
    }

    /**
     * Finds the upload status label by id on this desktop; onUpload writes the result text and
     * style to it.
     */
    public Label getKeyFileUploadStatusLabel() {

        Label center = (Label) WebUtil.getComponentById(desktop, "lab_keyfile_upload_status");
        return center;
    }

    /**
     * Saves the method choice before closing the selection window, so it is restored later.
     * Passing true makes the confirmation window use the first-run "no" label.
     */
    public void onGoBacktoCreateActivationConfirmationSetup() {
        retriveActivationSelectionWindowValues();
        if (activationSelectionWindow != null) {
	        activationSelectionWindow.detach();
	        activationSelectionWindow = null;            
        }
                    
	onCreateActivationConfirmationSetup(true);
    }

    /**
     * Closes the detail step and reopens method selection with its back button visible.
     */
    public void onGoBacktoCreateActivationSelectionSetup() {
        
        if (activationDetailWindow != null) {
            activationDetailWindow.detach();
            activationDetailWindow = null;
        }
        retriveActivationDetailWindowValues();
        onCreateActivationSelectionSetup(false);
    }
    
    /**
     * Closes manual step one and rebuilds the detail step, which is refilled from the kept license
     * id and description.
     */
    public void onGoBacktoCreateActivationDetailSetup() {
        
        if (activationManualWindow1 != null) {
            activationManualWindow1.detach();
            activationManualWindow1 = null;
        }
        onCreateActivationDetailSetup();
    }    
    
    
    /**
     * Closes manual step two and rebuilds step one, which re-encodes the kept license id and
     * description.
     */
    public void onGoBacktoCreateActivationManual1Setup() {
        if (activationManualWindow2 != null) {
            activationManualWindow2.detach();
            activationManualWindow2 = null;
        }
        onCreateActivationManual1Setup();
    }  
    
    /**
     * Closes the upload step and rebuilds manual step two.
     */
    public void onGoBacktoCreateActivationManual2Setup() {
        if (activationManualWindow3 != null) {
            activationManualWindow3.detach();
            activationManualWindow3 = null;
        }
        onCreateActivationManual2Setup();
    }      
    /**
     * Entry point for an existing installation: passing false selects the existing-license "no"
     * label unless the license is a trial.
     */
    public static void onCreateExistingActivationConfirmationSetup() {
	onCreateActivationConfirmationSetup(false);
    }


    /**
     * Removes any leftover selection window from this desktop and picks the "no" label. It then
     * creates the confirmation window as a top-level page component and shows it highlighted.
     * Example: firstTimeRun false on a non-trial license gives the activations-no-existing label.
     */
    public static void onCreateActivationConfirmationSetup(boolean firstTimeRun) {     

	if (activationSelectionWindow != null) {
	  detachIfOnDesktop(activationSelectionWindow);
	  activationSelectionWindow = null;
	}

        // Passed to createComponents as the page's argument map, so the page can read
        // activationsNoDetail from it.
        Map argMap = new HashMap();
        String dynamicActivationNoLabel = "";
        
        if (firstTimeRun||(UIInsulator.getInstance().isTrial()))     
        {
            dynamicActivationNoLabel = ELFunctions.getLabel("Labels.UI.activations-no");
        }
        else
        {
             dynamicActivationNoLabel = ELFunctions.getLabel("Labels.UI.activations-no-existing");            
        } 


	argMap.put("activationsNoDetail", dynamicActivationNoLabel);              
	activationConfirmationWindow = (ActivationConfirmationWindow) Executions.createComponents(ACTIVATION_CONFIRMATION_STANDALONE_URL, null, argMap);
	activationConfirmationWindow.setMaximizable(true);
	// Restores the radio choice and button label from the last recorded answer, so a reopened
	// window shows what was chosen before.
	if (!activationConfirmation) {
	  setActivationConfirmationState(false);
	} else {
	  setActivationConfirmationState(true);
	}

	activationConfirmationWindow.doHighlighted();
    }

    /**
     * Warns only when a time limit exists and is already in the past. The yes/no box shows the
     * limit formatted as a medium date and short time; answering yes opens method selection with
     * the back button hidden, because no confirmation step precedes it here.
     */
    public static void onLicenseExpired() {
       Object[] args = new Object[1];
       int buttonPressed = 0;
       Date expiry = UIInsulator.getInstance().getTimeLimit();
       // Example: a limit one second before now passes the check; a null limit, or one in the
       // future, shows nothing.
       if ((expiry != null) && (expiry.getTime() < (new Date()).getTime())) {
           DateFormat outputDF = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, SessionUtil.getSelectedLocale());
           String formattedDate = outputDF.format(expiry);
           args[0] = formattedDate;
           try {
            // If the box is interrupted, buttonPressed stays 0, which does not equal YES, so
            // selection is not opened.
            buttonPressed = Messagebox.show(ELFunctions.getMessageWithParams("Messages.UI.license-expired", args), ELFunctions.getLabel("Labels.UI.warning"), Messagebox.YES | Messagebox.NO, "z-msgbox z-msgbox-exclamation");
           } catch (InterruptedException e) {
                e.printStackTrace();
           } 
           if (buttonPressed == Messagebox.YES) {
            onCreateActivationSelectionSetup(true);
           }
       } // end if    
        
    }
    
    /**
     * Creates a new selection window every time as a top-level component; true hides its cancel
     * (back) button.
     */
    public static void onCreateActivationSelectionSetup(boolean disableBackButton) {        
	activationSelectionWindow = (ActivationSelectionWindow) Executions.createComponents(ACTIVATION_SELECTION_STANDALONE_URL, null, null);
	activationSelectionWindow.setMaximizable(true);
	setActivationSelectionState(disableBackButton);
	activationSelectionWindow.doHighlighted();
    }  
        
    /**
     * Any earlier detail window on this desktop is detached first, so only one is shown. The new
     * one is then filled from the kept values before being highlighted.
     */
    public void onCreateActivationDetailSetup() {        
        if (activationDetailWindow != null) {
            detachIfOnDesktop(activationDetailWindow);
            activationDetailWindow = null;
        }
    
        activationDetailWindow = (ActivationDetailWindow) Executions.createComponents(ACTIVATION_DETAIL_STANDALONE_URL, null, null);
        activationDetailWindow.setMaximizable(true);
        setActivationDetailState();
        activationDetailWindow.doHighlighted();
    }
     
        
    /**
     * Encodes the kept license id and description, then hands the result to the page as the
     * licenseInfo argument. If encoding throws any exception, the page receives the empty string.
     */
    public void onCreateActivationManual1Setup() {
        if (activationManualWindow1 != null) {
	  detachIfOnDesktop(activationManualWindow1);
	  activationManualWindow1 = null;
	}
       String encodedActivationString = "";
       try {
        encodedActivationString = UIInsulator.getInstance().getEncodedString(licenseIdString, serverDescriptionString);       
       } catch (WrongValueException e) {
        e.printStackTrace();
       } catch (Exception e) {
        e.printStackTrace();
       }
       
        Map argMap = new HashMap();
        argMap.put("licenseInfo", encodedActivationString);     
        activationManualWindow1 = (ActivationManualWindow) Executions.createComponents(ACTIVATION_MANUAL_STANDALONE_URL_1, null, argMap);
        activationManualWindow1.doHighlighted();  
    }  
    
    /**
     * Rebuilds manual step two from its page, detaching any earlier copy on this desktop first.
     */
    public void onCreateActivationManual2Setup() {
        if (activationManualWindow2 != null) {
	  detachIfOnDesktop(activationManualWindow2);
	  activationManualWindow2 = null;
        }
        activationManualWindow2 = (Window) Executions.createComponents(ACTIVATION_MANUAL_STANDALONE_URL_2, null, null);
        activationManualWindow2.doHighlighted();   
    }      
 
    /**
     * Rebuilds the upload step, detaching any earlier copy on this desktop first.
     */
    public void onCreateActivationManual3Setup() {
        if (activationManualWindow3 != null) {
	  detachIfOnDesktop(activationManualWindow3);
	  activationManualWindow3 = null;
        }
        activationManualWindow3 = (Window) Executions.createComponents(ACTIVATION_MANUAL_STANDALONE_URL_3, null, null);
        activationManualWindow3.doHighlighted();   
    }      
    
    /**
     * Accepts the upload only when its name contains one of the two key-file markers and its
     * format contains the expected format string. The bytes go to manual activation, and the
     * result sets the status label's text and style; success also closes the upload step and shows
     * a success box.
     */
    public void onUpload(UploadEvent event) {     
        manualActivationFileLoadResult = false;
	if ((event != null) && (event.getMedia() != null)) {
	  Media media = event.getMedia();
	  String mediaName = media.getName();
	  // Example: a file whose name has neither marker is skipped whatever its format, so the
	  // result stays false and the failure text is shown.
	  if ((mediaName != null) && ((media.getName().contains(OLD_KEY_FILE_NAME) || media.getName().contains(NEW_KEY_FILE_NAME)) && (media.getFormat().contains(EXPECTED_KEY_FILE_FORMAT))))
	   {
		byte[] bytes = media.getByteData();
		manualActivationFileLoadResult = UIInsulator.getInstance().manuelActivation(bytes);
	   } // end if
	} // end if

	// The label is looked up on every upload, success or not, and must exist on the page for
	// either branch to set it.
	Label activationFileUploadStatusLbl = getKeyFileUploadStatusLabel();

	if (manualActivationFileLoadResult) {
	  logger.info("Messages.UI.successfully-loaded-manual-activation-file");

	  activationFileUploadStatusLbl.setValue(ELFunctions.getLabel("Labels.UI.activations-success-upload-key-file"));
	  activationFileUploadStatusLbl.setStyle(SUCCESS_STYLE);

          if (activationManualWindow3 != null) {
            activationManualWindow3.detach();
            activationManualWindow3 = null;
          }

          try {
           Messagebox.show(ELFunctions.getLabel("Labels.UI.activation-succeeded"), ELFunctions.getLabel("Labels.UI.success"), Messagebox.OK, Messagebox.NONE);
          } catch (InterruptedException e) {
           e.printStackTrace();
          }          
	} else {
	  logger.error("Messages.UI.failed-to-load-manual-activation-file");
	  activationFileUploadStatusLbl.setValue(ELFunctions.getLabel("Labels.UI.activations-failure-upload-key-file"));
	  activationFileUploadStatusLbl.setStyle(ERROR_STYLE);
    } // end if else
    }
    
    /**
     * Opens the wizard only for a super user. A trial that needs activation gets the first-run
     * confirmation; otherwise an expired license gets the expiry warning. The activation flag file
     * is created for every caller, super user or not.
     */
    public static void activationCheck() {
        // Only prompt for the rest if a super user is logged in.
        if (SessionUtil.isSuperUser()) {
            // Trial edition: show the activation screen when needed
            if (UIInsulator.getInstance().isTrial() && UIInsulator.getInstance().needActivationScreen()) {
                onCreateActivationConfirmationSetup(true);
            } else {
        	if (SessionUtil.isSuperUser() && UIInsulator.getInstance().needActivationScreenExpired()) {
			onLicenseExpired();
		}
            }
        }
        UIInsulator.getInstance().createActivationFlagFile();        
    }    


    /**
     * A non-static inner class, so push can read this controller's serverInfoWindow. Its
     * constructor just passes the desktop, session settings and interval to the base push thread
     * started in onCreate.
     */
    protected class PushThread extends BasePushThread {

        public PushThread(Desktop desktop, UserSessionSettings userSessionSettings, Integer sleepTimeInMillis) {
            super(desktop, userSessionSettings, sleepTimeInMillis);
        }

        /**
         * Refreshes only when the server info window exists and still has a parent, using the
         * locale from the session settings given to the constructor.
         */
        protected void push() {
            // a panel cleared from centerPanel stays a root of the page (ZK 3.6): refreshing it would draw it below
            if (serverInfoWindow != null && serverInfoWindow.getParent() != null) {
                serverInfoWindow.refresh(userSessionSettings.getSelectedLocale());
            }
        }
    } // end class
    
    /** Detaches a (static, shared) activation window only if it is on the current desktop. */
    protected static void detachIfOnDesktop(Component window) {
        // Executions.getCurrent() is null outside a request, for example on a background thread,
        // so nothing is detached then. getRoot() is the topmost ancestor, which for these
        // top-level windows is the window itself.
        if (Executions.getCurrent() != null && window.getDesktop() == Executions.getCurrent().getDesktop()) {
            window.getRoot().detach();
        }
    }

    /**
     * Detaches each non-null wizard window that belongs to the current desktop, then clears all
     * six fields whether or not a detach happened. The kept choices and typed values are not
     * reset.
     */
    protected void resetAllActivationWindows() {
        if (activationConfirmationWindow != null) {
            detachIfOnDesktop(activationConfirmationWindow);
        }
        
        if (activationDetailWindow != null) {
            detachIfOnDesktop(activationDetailWindow);
        }
        
        if (activationManualWindow1 != null) {
            detachIfOnDesktop(activationManualWindow1);
        }
        if (activationManualWindow2 != null) {
            detachIfOnDesktop(activationManualWindow2);
        }

        if (activationManualWindow3 != null) {
            detachIfOnDesktop(activationManualWindow3);
        }
        if (activationSelectionWindow != null) {
            detachIfOnDesktop(activationSelectionWindow);
        }        

        activationConfirmationWindow = null;
        activationDetailWindow = null;
        activationManualWindow1 = null;
        activationManualWindow2 = null;
        activationManualWindow3 = null;
        activationSelectionWindow = null;

    }  
            
/**
 * As a DesktopCleanup listener, this acts only for desktops whose request path contains
 * "Configuration". When no execution is current, detachIfOnDesktop skips the windows, but their
 * fields are still cleared.
 */
@Override    
public void cleanup(Desktop arg0) throws Exception {
        if (arg0.getRequestPath().contains("Configuration")) {
            resetAllActivationWindows();
          }       
    }  
    
    

@Override
public void init(Desktop arg0, Object arg1) throws Exception {
        if (arg0.getRequestPath().contains("Configuration")) {
           
        }
}    
    
} // end controller class

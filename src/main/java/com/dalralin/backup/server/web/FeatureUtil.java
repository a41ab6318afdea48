/*
 * Static helpers that answer edition and licence questions by delegating to the UIInsulator
 * singleton, plus fixed vendor strings for page headers and links.
 */
package com.dalralin.backup.server.web;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.util.misc.UIInsulator;

public class FeatureUtil
{
	public static Boolean isStandardEdition(){
		return UIInsulator.getInstance().isStandardEdition();
	}
	
	public static Boolean hasMultipleAgents(){
		return UIInsulator.getInstance().hasMultipleAgents();
	}
	
	public static Boolean hasMultipleUsers(){
		return UIInsulator.getInstance().hasMultipleUsers();
	}
	
	/**
	 * Compares the stored agent count with the licensed count: with a licence for 5 and 5 agents
	 * stored, 5 >= 5 gives true, so a sixth cannot be added.
	 */
	public static Boolean hasReachedMaxAgents(){
		int max = UIInsulator.getInstance().getLicenseAgentCount();
		int curr = EntityManagerFacade.getAgentCount();
		
		return curr >= max;
	}
	
	
	public static Boolean supportsVolumes(){
		// Volumes are available in every edition except the standard one.
		return ! UIInsulator.getInstance().isStandardEdition();
	}
	
	
	public static String productHeaderString() {
		// Editions are tested in order, standard first; if no edition check matches, the generic
		// product label is returned.
		if (UIInsulator.getInstance().isStandardEdition()) {
			return ELFunctions.getLabel("Labels.UI.dalralin-cdp-standard-edition");
		}else if(UIInsulator.getInstance().isEnterpriseEdition()){
			return ELFunctions.getLabel("Labels.UI.dalralin-cdp-enterprise-edition");
		}else if(UIInsulator.getInstance().isDataCenterEdition()) {
			return ELFunctions.getLabel("Labels.UI.dalralin-cdp-data-center-edition");
		}
		
		return ELFunctions.getLabel("Labels.UI.dalralin-cdp");
	}
	

	
	public static String vendorCopyrightString() {
		return "Copyright 2006-2010 Backup Vendor and Partner Technologies Inc.";
	}
	
	public static String vendorWebsiteString() {
		return "http://www.backupvendor.example";
	}
	
	
	public static String helpWebsiteURL() {
		return "http://wiki.backupvendor.example/display/CDP3/";
	}
}

/*
 * Checks the disk-safe path typed into a ZK field before it is accepted. validate rejects blank
 * input, then picks one check from the enclosing window: doValidateSimple when volumes are not
 * supported, doValidateOpen inside an OpenWindow, and doValidateCreate inside a CreateWindow. The
 * simple check needs an absolute path that no DiskSafePointer already uses, and for opening it
 * also needs the path to exist on disk. The open and create checks find the Volume holding the
 * path through VolumeFacade and test permission and uniqueness there, falling back to the simple
 * check when no volume covers an absolute path. Non-super users creating a disk safe must give a
 * path relative to the window's volume that does not climb out of it.
 */
package com.dalralin.backup.server.web.disksafe;

import com.dalralin.backup.server.facade.VolumeFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.FeatureUtil;
import com.dalralin.backup.server.web.WebUtil;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.io.File;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Window;

/*
 * LocationConstraint
 * Constraint imposed on the location field within the CreateWindow and OpenWindow classes.
 */
public class LocationConstraint implements Constraint {

    public void validate(Component comp, Object value) throws WrongValueException {
    	// Whitespace-only input counts as empty; any non-null value is cast to String, so this
    	// constraint suits text fields only.
    	if(value == null || ((String) value).trim().isEmpty()){
        	throw new WrongValueException(comp, ELFunctions.getMessage("Errors.UI.path-cannot-be-empty"));
        }
    	
    	// The nearest Window ancestor is used only for the instanceof dispatch below; with volumes
    	// supported and neither window type found, only the blank test above applies.
    	Window window = (Window) WebUtil.getParentByClass(comp, Window.class);
    	
        if (!FeatureUtil.supportsVolumes()){
            doValidateSimple(comp, value);
        }
        else if (window instanceof OpenWindow) {
        	doValidateOpen(comp, value);
        }
        else if (window instanceof CreateWindow) {
        	doValidateCreate(comp, value);
        }
    }

    protected void doValidateSimple(Component comp, Object value) throws WrongValueException {
    	if(!new File(value.toString()).isAbsolute()) {
    		throw new WrongValueException(comp, ELFunctions.getMessage("Errors.UI.path-must-be-absolute"));
    	}
    	
    	// Any existing disk-safe pointer stored under this same path string makes the path
    	// unavailable.
    	QueryParameter<String> pathParam = new QueryParameter<String>("diskSafePath", "diskSafePath", value.toString(), QueryComparisonOperator.EQUAL);
        List<DiskSafePointer> pointers = EntityManagerFacade.findByQueryParameter(DiskSafePointer.class, pathParam);
        
        if (!pointers.isEmpty()) {
            throw new WrongValueException(comp, ELFunctions.getMessage("Errors.UI.path-is-in-use"));
        }
        
        // The existence test applies only when the field sits inside an OpenWindow, so a create
        // can name a folder that is not there yet.
        Window window = (Window) WebUtil.getParentByClass(comp, OpenWindow.class);
        if (window != null && !new File(value.toString()).exists()) {
        	throw new WrongValueException(comp, ELFunctions.getMessage("Errors.UI.path-does-not-exist"));
        }
    }
    
    protected void doValidateOpen(Component comp, Object value) throws WrongValueException {
        User user = SessionUtil.getCurrentUser();
        String path = value.toString();
 
        // A path inside a volume is judged by that volume's permissions and uniqueness; a path
        // outside every volume goes through the full simple check, including the absolute and
        // existence rules.
        Volume volume = VolumeFacade.getVolumeForPath(path);
        if (volume != null) {
	        if (!VolumeFacade.userCanUseVolume(user, volume)) {
	        	throw new WrongValueException(comp, ELFunctions.getMessage("Messages.UI.this-path-is-contained-within-a-volume-you-do-not-have-permissions-to-use"));
	        }
	        if (!VolumeFacade.pathIsUniqueForVolume(path, volume)) {
	        	throw new WrongValueException(comp, ELFunctions.getMessage("Errors.UI.path-is-in-use"));
	        }
        }
        else {
        	doValidateSimple(comp, value);
        }
    }

    protected void doValidateCreate(Component comp, Object value) throws WrongValueException {
        User user = SessionUtil.getCurrentUser();
		//the CreateWindow component holds both the assign-to-volume setting and the volume
		CreateWindow window = (CreateWindow) WebUtil.getParentByClass(comp, CreateWindow.class);

        if (window == null) {
            throw new IllegalStateException("CreateWindow object is unavailable.");
        }

    	File file = new File(value.toString());
        
        // Super users choose between a path relative to a volume and a free absolute path; other
        // users are always confined to the volume selected in the window.
        if (user.isSuperUser()) {
        	if(window.getAssignToVolume()) {
        		// In volume mode only relativeness is checked here; uniqueness within the volume
        		// is not tested on this branch.
        		if(file.isAbsolute()) {
        			//path should be relative
        			throw new WrongValueException(comp, ELFunctions.getMessage("Errors.UI.path-must-be-relative-to-the-volume-path"));
        		}
        		//no need to do anything in this case
        	}
        	else {
        		if(!file.isAbsolute()) {
        			//path should be absolute (we are not using a volume)
        			throw new WrongValueException(comp, ELFunctions.getMessage("Errors.UI.path-must-be-absolute"));
        		}
        		// An absolute path may still fall inside a volume, so uniqueness is checked
        		// against that volume before falling back to the pointer-table check.
        		Volume volume = VolumeFacade.getVolumeForPath(value.toString());
        		String path = value.toString();
        		if (volume != null && !VolumeFacade.pathIsUniqueForVolume(path, volume)) {
        			throw new WrongValueException(comp, ELFunctions.getMessage("Errors.UI.path-is-in-use"));
        		}
        		else if (volume == null) {
        			//if volume is null, there isn't a volume for the specified path
        			this.doValidateSimple(comp, value);	//validate against a simple path constraint
        		}
        	}
        }
        else {
        	// Example: "a/../../b" is rejected because it climbs above the volume root, while
        	// "a/../b" is accepted.
        	if(file.isAbsolute() || leavesBaseFolder(value.toString())) {
        		throw new WrongValueException(comp, ELFunctions.getMessage("Errors.UI.path-must-be-relative-to-the-volume-path"));
        	}
        	Volume volume = window.getVolume();
        	// The path is checked for uniqueness within the volume chosen in the CreateWindow, not
        	// one found from the path.
        	if(!VolumeFacade.pathIsUniqueForVolume(value.toString(), volume)) {
        		throw new WrongValueException(comp, ELFunctions.getMessage("Errors.UI.path-is-in-use"));
        	}
        }
    }

    /**
     * Splits on runs of "/" or "\" and tracks depth: a normal part adds one, ".." subtracts one,
     * and empty or "." parts are ignored. It returns true as soon as depth drops below zero. Trace
     * "a/./b/../../..": a→1, .→1, b→2, ..→1, ..→0, ..→-1, so it returns true.
     */
    private static boolean leavesBaseFolder(String path) {
        int depth = 0;
        for (String part : path.split("[/\\\\]+")) {
            if (part.equals("..")) {
                if (--depth < 0) {
                    return true;
                }
            } else if (!part.isEmpty() && !part.equals(".")) {
                depth++;
            }
        }
        return false;
    }
}

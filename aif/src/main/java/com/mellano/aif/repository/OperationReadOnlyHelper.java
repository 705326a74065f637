package com.mellano.aif.repository;

import com.mellano.aif.datamodel.ChangeHandler;
import com.mellano.aif.datamodel.DeploymentStatus;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Str;

/**
 * Determines if the operation can be modified or if changes have to be done in a linked copy.
 * The interface release and the operation status are taken into account. 
 */
public class OperationReadOnlyHelper implements VersioningHelper.VersionListener, ChangeHandler {
    private Interface intf;
    private FileRepository rep;
    private VersioningHelper versoiningHelper = null;
    private Boolean readOnlyIntf = null;
    private String intfRelease = null;
    
    /**
     * Determines if the given operation is read only from the repository perspective, ignoring its inheritance state,
     * meaning that adding/removing it, changing its structure etc. when not in draft state, creates a new linked operation.
     * @param op the operation to check
     * @param rep the repository
     * @return true if the operation is read only
     */
    public static boolean isOperationReadOnly(Operation op, FileRepository rep) {
        // Draft or unset status is always editable and any status other than PUBLISHED is always
        // read only. Only published operations depend on the interface.
        DeploymentStatus status = op.getStatus();
        if (status == DeploymentStatus.DRAFT || status == null) {
            return false;
        }
        else if (status == DeploymentStatus.PUBLISHED) {
            return isInterfaceReadOnly(op.getInterface(), rep);
        }
        else {
            return true;
        }
    }
    
    public OperationReadOnlyHelper(Interface intf, FileRepository rep) {
        this.intf = intf;
        this.rep = rep;
    }

    /**
     * Same rules as the static check, but the interface result is cached and only recomputed on
     * version or release changes.
     */
    public boolean isOperationReadOnly(Operation op) {
        DeploymentStatus status = op.getStatus();
        if (status == DeploymentStatus.DRAFT || status == null) {
            return false;
        }
        
        if (status == DeploymentStatus.PUBLISHED) {
            
            if (readOnlyIntf == null) {
                determineIfInterfaceIsReadOnly(null);
            }
            
            return readOnlyIntf;
        }
        else {
            // added operation status other than draft 
            return true;
       
        }
        
    }

    /**
     * Removes only the listeners that were actually registered. intfRelease is non-null exactly
     * when the interface listener was added.
     */
    public void dispose() {
        if (versoiningHelper != null) {
            versoiningHelper.removeListener(intf, this);
        }

        if (intfRelease != null) {
            intf.removeListener(this);
        }
        
    }

    public void versionChanged(Interface intf, String newVersion) {
        determineIfInterfaceIsReadOnly(newVersion);
    }
    
    public void changed(ModelObject mo) {
        // This is a reference comparison, so a new release String with the same content still
        // triggers a recompute.
        if (intf.getRelease() != intfRelease) {
            determineIfInterfaceIsReadOnly(null);
        }
    }

    /**
     * Without a repository or interface, the result is read only and no listeners are registered.
     */
    private void determineIfInterfaceIsReadOnly(String version) {
        if (rep == null || intf == null) {
            readOnlyIntf = true;
            return;
        }
        
        if (versoiningHelper == null) {
            versoiningHelper = new VersioningHelper(rep);
            versoiningHelper.addListener(intf, this);
        }
        
        if (versoiningHelper.isVersioned(intf)) {
            if (version == null) {
                // A version passed in by versionChanged is used as is. Otherwise it is read from
                // the repository.
                version = versoiningHelper.getVersion(intf);
            }
            
            if (intfRelease == null) {
                intf.addListener(this);
            }
            
            
            intfRelease = Str.safe(intf.getRelease());
            // Read only when the published version equals the current release. For example,
            // version "2.0" with release "2.0" is read only, while release "2.1" is editable.
            readOnlyIntf = version.equals(intfRelease);
        }
        else {
            readOnlyIntf = true;
        }
    }
    
    /**
     * Uncached variant of the same rule: unversioned interfaces, or a missing repository or
     * interface, count as read only.
     */
    private static boolean isInterfaceReadOnly(Interface intf, FileRepository rep) {
        if (rep == null || intf == null) {
            return true;
        }
        VersioningHelper versoiningHelper = new VersioningHelper(rep);
        if (versoiningHelper.isVersioned(intf)) {
            String version = versoiningHelper.getVersion(intf);
            
            String release = Str.safe(intf.getRelease());
            return version.equals(release);
        }
        else {
            return true;
        }
    }
}

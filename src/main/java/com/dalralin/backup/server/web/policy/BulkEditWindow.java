/*
 * Checks the recovery point limit entered in a bulk policy edit window. The limit is read from and
 * written to the intbox as an Integer, and any failure is reported as one WrongValuesException.
 */
package com.dalralin.backup.server.web.policy;

import com.dalralin.backup.server.web.ELFunctions;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Intbox;

public class BulkEditWindow extends SelectedPoliciesWindow implements AfterCompose {
    static final long serialVersionUID = 1L;

    protected Intbox recoveryPointLimit;

    @Override
    public void afterCompose() {
        super.afterCompose();
    }

    public Integer getRecoveryPointLimit() {
        return recoveryPointLimit.getValue();
    }
    public void setRecoveryPointLimit(Integer recoveryPointLimit) {
        this.recoveryPointLimit.setValue(recoveryPointLimit);
    }

    /**
     * A blank box is rejected before the range check, so a null value is never unboxed for the
     * comparison. For example, 0 or -3 fail the second check and 1 passes.
     */
    private void validateRecoveryPointLimit() {
        Integer value = recoveryPointLimit.getValue();
        if (value == null) {
            throw new WrongValueException(recoveryPointLimit,ELFunctions.getMessage("Errors.UI.recovery-point-limit-cannot-be-empty"));
        }
        if (value <= 0) {
            throw new WrongValueException(recoveryPointLimit,ELFunctions.getMessage("Errors.UI.recovery-point-limit-must-be-greater-than-zero"));
        }
    }

    /**
     * Collects each field's WrongValueException into a list so that all failures are reported
     * together. Only the limit is checked, so at most one exception is wrapped, and nothing is
     * thrown when the value is valid.
     */
    public void validate() {
        List<WrongValueException> exs = new ArrayList<WrongValueException>();
        try {
            validateRecoveryPointLimit();
        } catch (WrongValueException ex) {
            exs.add(ex);
        }

        if (!exs.isEmpty()) {
            throw new WrongValuesException(exs.toArray(new WrongValueException[exs.size()]));
        }
    }
}

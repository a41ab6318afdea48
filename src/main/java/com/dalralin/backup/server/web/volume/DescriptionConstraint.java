/*
 * Validates a volume description typed into a ZK input by rejecting any value that another stored
 * volume already uses. Null or blank values pass without a database query. If the field has an
 * EditWindow ancestor, the volume being edited is excluded from the search. Otherwise any volume
 * with the same description causes a failure.
 */
package com.dalralin.backup.server.web.volume;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.WebUtil;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Window;

public class DescriptionConstraint implements Constraint {

  public void validate(Component comp, Object value) throws WrongValueException {
    // A blank entry is accepted here, so whether a description is required must be enforced
    // somewhere else.
    if (value == null || ((String) value).trim().isEmpty()) {
      return;
    }
    // A non-null result is treated as the edit case and is cast to EditWindow below.
    Window window = (Window) WebUtil.getParentByClass(comp, EditWindow.class);
    List<Volume> volumes;
    if (window != null) {
      // when editing, the volume's own description does not count as a duplicate
      UUID selectedID = ((EditWindow) window).getVolume().getId();
      List<QueryParameter<?>> params = new ArrayList<QueryParameter<?>>();
      params.add(new QueryParameter<String>("description", "description", value.toString(), QueryComparisonOperator.EQUAL));
      params.add(new QueryParameter<UUID>("id", "id", selectedID, QueryComparisonOperator.NOT_EQUAL));
      // Both parameters are combined with AND, so a match needs the same description and a
      // different id from the volume being edited.
      volumes = EntityManagerFacade.findByQueryParameters(Volume.class, QueryLogicalOperator.AND, params);
    }
    else {
      QueryParameter<String> param = new QueryParameter<String>("description", "description", value.toString(), QueryComparisonOperator.EQUAL);
      volumes = EntityManagerFacade.findByQueryParameter(Volume.class, param);
    }
    // One match is enough to fail, and the error is raised on the input component.
    if (!volumes.isEmpty()) {
      throw new WrongValueException(comp, ELFunctions.getMessage("Errors.UI.description-is-in-use"));
    }
  }

}

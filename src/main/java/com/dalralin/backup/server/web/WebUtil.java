package com.dalralin.backup.server.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zkplus.databind.DataBinder;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Row;

/**
 * Static helpers to find components and the beans bound to them.
 */
public class WebUtil {

    /**
     * Returns the bean bound to the list item or grid row that holds the
     * target of the (possibly forwarded) event, or null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getRowBindingData(Event evt) {
        if (evt instanceof ForwardEvent) {
            evt = Events.getRealOrigin((ForwardEvent) evt);
        }
        Component comp = evt.getTarget();
        while (comp != null && !(comp instanceof Listitem) && !(comp instanceof Row)) {
            comp = comp.getParent();
        }
        if (comp == null) {
            return null;
        }
        // the binding renderer keeps the row's bean in the template map, under the variable name
        String varName = (String) comp.getAttribute(DataBinder.VARNAME);
        Map<?, ?> templateMap = (Map<?, ?>) comp.getAttribute(DataBinder.TEMPLATEMAP);
        if (varName != null && templateMap != null && templateMap.containsKey(varName)) {
            return (T) templateMap.get(varName);
        }
        return (T) (comp instanceof Listitem ? ((Listitem) comp).getValue() : ((Row) comp).getValue());
    }

    /**
     * Finds a component anywhere on the desktop by its id; null when none.
     */
    public static Component getComponentById(Desktop desktop, String id) {
        if (desktop == null || id == null) {
            return null;
        }
        for (Object o : desktop.getComponents().toArray()) {
            Component comp = (Component) o;
            if (id.equals(comp.getId())) {
                return comp;
            }
        }
        return null;
    }

    /**
     * Returns the nearest ancestor of the component that is an instance of
     * the class, or null.
     */
    public static Component getParentByClass(Component comp, Class<?> clazz) {
        Component parent = comp == null ? null : comp.getParent();
        while (parent != null && !clazz.isInstance(parent)) {
            parent = parent.getParent();
        }
        return parent;
    }

    /**
     * Returns all descendants of the component that are instances of the
     * class, in document order.
     */
    public static List<Component> getChildrenByClass(Component parent, Class<?> clazz) {
        List<Component> result = new ArrayList<Component>();
        for (Object o : parent.getChildren()) {
            Component child = (Component) o;
            if (clazz.isInstance(child)) {
                result.add(child);
            }
            result.addAll(getChildrenByClass(child, clazz));
        }
        return result;
    }

    /**
     * Returns the fellow with the id if there is one of the class, else null.
     */
    public static <T> T getFellowIfAnySafe(Component comp, String id, Class<T> clazz) {
        Component fellow = comp.getFellowIfAny(id);
        return clazz.isInstance(fellow) ? clazz.cast(fellow) : null;
    }
}

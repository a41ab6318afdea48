/*
 * Unit tests, without a browser, of the web filters: string matching by type, inclusive date
 * ranges and null dates, reflective property paths and BooleanFilter inside an AbstractListFilter,
 * the sublist filters, and ClassFilter's handling of null.
 */
package com.dalralin.backup.server.web.filter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class FiltersTest {

    @Test
    void stringFilterTypesIgnoreCase() {
        StringFilter filter = new StringFilter();
        // The value is "Web" but "webserver" matches, so case is ignored; "my-webserver" does not
        // start with it.
        filter.setValue("Web");
        filter.setFilterType(StringFilterType.STARTS_WITH);
        assertTrue(filter.matches("webserver"));
        assertFalse(filter.matches("my-webserver"));
        filter.setFilterType(StringFilterType.ENDS_WITH);
        assertTrue(filter.matches("Host-WEB"));
        assertFalse(filter.matches("webserver"));
        filter.setFilterType(StringFilterType.CONTAINS);
        assertTrue(filter.matches("my-webserver"));
        assertFalse(filter.matches("mail"));
        // A null value never matches, even with CONTAINS.
        assertFalse(filter.matches(null));
    }

    @Test
    void dateFilterRanges() {
        DateFilter filter = new DateFilter();
        // With only a begin set the range has no upper end, as the Long.MAX_VALUE date shows; both
        // bounds are inclusive.
        filter.setBegin(new Date(1000));
        assertFalse(filter.matches(new Date(999)));
        assertTrue(filter.matches(new Date(1000)));
        assertTrue(filter.matches(new Date(Long.MAX_VALUE)));
        filter.setEnd(new Date(2000));
        assertTrue(filter.matches(new Date(2000)));
        assertFalse(filter.matches(new Date(2001)));
        // Null is refused unless allowNull is set.
        assertFalse(filter.matches(null));

        // no bound, nulls allowed: only what has no date ("have not run")
        DateFilter neverRun = new DateFilter();
        neverRun.setAllowNull(true);
        assertTrue(neverRun.matches(null));
        assertFalse(neverRun.matches(new Date()));
    }

    /**
     * A small tree node whose getters give the filters property paths: "parent.name" goes through
     * getParent then getName, and "root" maps to isRoot.
     */
    public static class Item implements Serializable {
        static final long serialVersionUID = 1L;
        private final String name;
        private final Item parent;
        Item(String name, Item parent) { this.name = name; this.parent = parent; }
        public String getName() { return name; }
        public Item getParent() { return parent; }
        public boolean isRoot() { return parent == null; }
    }

    /**
     * The smallest concrete AbstractListFilter: it only names Item as its list class.
     */
    static class ItemListFilter extends AbstractListFilter<Item> {
        static final long serialVersionUID = 1L;
        @Override
        protected Class<?> getListClass() { return Item.class; }
    }

    @Test
    void reflectivePropertyPaths() throws Exception {
        ItemListFilter filter = new ItemListFilter();
        // One method for each segment of the path: getParent, then getName.
        assertEquals(2, filter.getMethodChain(Item.class, "parent.name").size());
        // A boolean property resolves to its is-getter.
        assertEquals("isRoot", filter.getMethodChain(Item.class, "root").get(0).getName());
        // Item has no getter for "size", so resolving that segment fails.
        assertThrows(NoSuchMethodException.class, () -> filter.getMethodChain(Item.class, "parent.size"));

        Item root = new Item("root", null);
        Item a = new Item("a", root);
        Item b = new Item("b", a);
        StringFilter parentName = new StringFilter();
        parentName.setValue("root");
        // An element must pass both property filters: root fails on parent.name, a passes (parent
        // "root", not a root), and b fails since its parent's name is "a".
        filter.addPropertyFilter("parent.name", parentName);
        BooleanFilter notRoot = new BooleanFilter();
        notRoot.setAllowTrue(false);
        notRoot.setAllowFalse(true);
        filter.addPropertyFilter("root", notRoot);
        // root's parent is null, so parent.name is null and does not match
        List<Item> list = Arrays.asList(root, a, b);
        assertEquals(Arrays.asList(a), filter.filter(list));
    }

    @Test
    void sublistExclusionAndNulls() {
        Item root = new Item("root", null);
        // The second item's name is null.
        List<Item> items = Arrays.asList(new Item("a", root), new Item(null, root));

        // should not contain: a list where nothing matches is accepted, one where something does is not
        SublistArrayListFilter notAny = new SublistArrayListFilter();
        notAny.setPropertyName("name");
        notAny.setPropertyValues(new ArrayList<Object>(Arrays.asList("x")));
        notAny.setShouldContain(false);
        // "x" equals neither "a" nor the null name, so the should-not-contain filter accepts the
        // list.
        assertTrue(notAny.matches(items));
        notAny.setPropertyValues(new ArrayList<Object>(Arrays.asList("a")));
        assertFalse(notAny.matches(items));

        // the same for one value, over elements whose property is null
        SublistPropertyFilter notX = new SublistPropertyFilter();
        notX.setPropertyName("name");
        notX.setPropertyValue("x");
        notX.setShouldContain(false);
        assertTrue(notX.matches(items));
        notX.setShouldContain(true);
        // With shouldContain true, no element's name equals "x", so the list is refused.
        assertFalse(notX.matches(items));

        // a class filter whose nulls were never set refuses null
        assertFalse(new ClassFilter().matches(null));
    }
}

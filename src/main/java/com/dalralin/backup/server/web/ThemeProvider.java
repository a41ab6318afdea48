/*
 * Rewrites the theme resource URIs that ZK passes in, so that every class-path URI points into the
 * folder of the configured theme; all other URIs pass through unchanged and in their original
 * order.
 */
package com.dalralin.backup.server.web;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.zkoss.zk.ui.Execution;

public class ThemeProvider implements org.zkoss.zk.ui.util.ThemeProvider {
	
	
	/**
	 * No setter exists, so every rewritten URI gets this same folder.
	 */
	private String themeName = "blue";

	public Collection getThemeURIs(Execution exec, List uris) {
		// Results go into a new list; the incoming list is only read.
		List<String> newUris = new ArrayList<String>();
		for(String uri : (List<String>) uris){
			//insert the theme name after the class-path prefix,
			//e.g. ~./foo/bar.css becomes ~./blue/foo/bar.css
			if(uri.startsWith("~./")){
				uri = "~./" + themeName + "/" + uri.substring(3);
			}
			
			newUris.add(uri);
		}
		
		return newUris;
	}
}

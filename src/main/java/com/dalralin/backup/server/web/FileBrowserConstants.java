/*
 * Shared comparators for sorting a file browser's lists. The two String comparators order bare
 * names without regard to case. The FileSystemEntry comparators first separate directories from
 * files and only then compare name, size, access time or modify time. Each descending comparator
 * swaps its two arguments, so it reverses the whole ascending order, including which group comes
 * first.
 */
package com.dalralin.backup.server.web;

import com.dalralin.backup.server.facade.FileSystemEntry;

import java.util.Comparator;

public interface FileBrowserConstants {
	
	public static final Comparator<String> FILE_NAME_ONLY_ASC_COMPARATOR = new Comparator<String>() {
		public int compare(String o1, String o2) {
			// For example "apple" sorts before "Banana" because case is ignored.
			return o1.compareToIgnoreCase(o2);
		}
		
	};
	
	/**
	 * Swaps the arguments of the ascending comparison, so "Banana" sorts before "apple".
	 */
	public static final Comparator<String> FILE_NAME_ONLY_DSC_COMPARATOR = new Comparator<String>() {
		public int compare(String o1, String o2) {
			return o2.compareToIgnoreCase(o1);
		}
		
	};
	
	
	public static final Comparator<FileSystemEntry> FILE_NAME_ASC_COMPARATOR = new Comparator<FileSystemEntry>() {

		public int compare(FileSystemEntry o1, FileSystemEntry o2) {
			// Directories come before files; only two entries of the same kind reach the key
			// comparison below.
			if(o1.getIsDirectory() && !o2.getIsDirectory()){
				return -1;
			}else if(!o1.getIsDirectory() && o2.getIsDirectory()){
				return 1;
			}
			
			// Sorts on the whole lowercased path, not just the last name, so "/a/Z.txt" comes
			// before "/b/a.txt".
			return o1.getFilePath().toLowerCase().compareTo(o2.getFilePath().toLowerCase());
		}
		
	};
	
	public static final Comparator<FileSystemEntry> FILE_NAME_DSC_COMPARATOR = new Comparator<FileSystemEntry>() {

		public int compare(FileSystemEntry o1, FileSystemEntry o2) {
			// With the arguments swapped, files come before directories, the exact reverse of the
			// ascending comparator.
			if(o2.getIsDirectory() && !o1.getIsDirectory()){
				return -1;
			}else if(!o2.getIsDirectory() && o1.getIsDirectory()){
				return 1;
			}
			
			// Lowercased paths in reverse, so "/b/a.txt" now comes before "/a/Z.txt".
			return o2.getFilePath().toLowerCase().compareTo(o1.getFilePath().toLowerCase());
		}
		
	};

	public static final Comparator<FileSystemEntry> SIZE_ASC_COMPARATOR = new Comparator<FileSystemEntry>() {

		public int compare(FileSystemEntry o1, FileSystemEntry o2) {
			if(o1.getIsDirectory() && !o2.getIsDirectory()){
				return -1;
			}else if(!o1.getIsDirectory() && o2.getIsDirectory()){
				return 1;
			}
			// Compares the size values with their own compareTo once both entries are of the same
			// kind.
			return o1.getFileSize().compareTo(o2.getFileSize());
		}
		
	};
	
	public static final Comparator<FileSystemEntry> SIZE_DSC_COMPARATOR = new Comparator<FileSystemEntry>() {

		public int compare(FileSystemEntry o1, FileSystemEntry o2) {
			if(o2.getIsDirectory() && !o1.getIsDirectory()){
				return -1;
			}else if(!o2.getIsDirectory() && o1.getIsDirectory()){
				return 1;
			}
			// Larger sizes first within each group, with files ahead of directories.
			return o2.getFileSize().compareTo(o1.getFileSize());
		}
		
	};
	
	public static final Comparator<FileSystemEntry> ACCESS_TIME_ASC_COMPARATOR = new Comparator<FileSystemEntry>() {

		public int compare(FileSystemEntry o1, FileSystemEntry o2) {
			if(o1.getIsDirectory() && !o2.getIsDirectory()){
				return -1;
			}else if(!o1.getIsDirectory() && o2.getIsDirectory()){
				return 1;
			}
			
			// Earliest access time first within each group.
			return o1.getAccessTime().compareTo(o2.getAccessTime());
		}
		
	};
	
	public static final Comparator<FileSystemEntry> ACCESS_TIME_DSC_COMPARATOR = new Comparator<FileSystemEntry>() {

		public int compare(FileSystemEntry o1, FileSystemEntry o2) {
			if(o2.getIsDirectory() && !o1.getIsDirectory()){
				return -1;
			}else if(!o2.getIsDirectory() && o1.getIsDirectory()){
				return 1;
			}
			
			// Latest access time first, with files ahead of directories.
			return o2.getAccessTime().compareTo(o1.getAccessTime());
		}
		
	};
	
	public static final Comparator<FileSystemEntry> MODIFY_TIME_ASC_COMPARATOR = new Comparator<FileSystemEntry>() {

		public int compare(FileSystemEntry o1, FileSystemEntry o2) {
			if(o1.getIsDirectory() && !o2.getIsDirectory()){
				return -1;
			}else if(!o1.getIsDirectory() && o2.getIsDirectory()){
				return 1;
			}
			
			// Earliest modify time first within each group.
			return o1.getModifyTime().compareTo(o2.getModifyTime());
		}
		
	};
	
	public static final Comparator<FileSystemEntry> MODIFY_TIME_DSC_COMPARATOR = new Comparator<FileSystemEntry>() {

		public int compare(FileSystemEntry o1, FileSystemEntry o2) {
			if(o2.getIsDirectory() && !o1.getIsDirectory()){
				return -1;
			}else if(!o2.getIsDirectory() && o1.getIsDirectory()){
				return 1;
			}
			// Latest modify time first, with files ahead of directories.
			return o2.getModifyTime().compareTo(o1.getModifyTime());
		}
		
	};
}

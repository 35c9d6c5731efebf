/*
 * Orders entries by node.name using case-sensitive String comparison; the entry's own name field
 * plays no part.
 */
package pelveno.rarextractor.model;

public class SortEntry implements Comparable {
	public String name;
	public FileNode node;
	
	public SortEntry() {
		
	}
	
	public SortEntry(String name, FileNode node) {
		this.name = name;
		this.node = node;
	}
	
	public int compareByName(SortEntry object) {
		return node.name.compareTo(object.node.name);
	}

	public int compareTo(Object compareObj) {
		return compareByName((SortEntry) compareObj);
	}
}

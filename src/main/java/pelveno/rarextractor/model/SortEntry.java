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
		int comparedValue = node.name.compareTo(object.node.name);
		
		return comparedValue;
	}

	public int compareTo(Object compareObj) {
		return compareByName((SortEntry) compareObj);
	}
}

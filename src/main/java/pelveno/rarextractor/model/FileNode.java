/*
 * Mutable archive tree node linked both ways through parent and children; buildTree puts the full
 * entry path in name and leaves the root's name null.
 */
package pelveno.rarextractor.model;

import java.util.ArrayList;
import java.util.List;

public class FileNode {
	public boolean directory = false;
	public String name = null;
	public FileNode parent = null;
	public List<FileNode> children = new ArrayList<FileNode>();
	public long compressedSize = 0;
	public long uncompressedSize = 0;
	public long lastModified = 0;
	
	public FileNode() {
		
	}
	
	public FileNode(String name) {
		this.name = name;
	}
}

package pelveno.rarextractor.model;

public class FileMetadata {
	// the name of the app that views this type, if there is one
	public String label;
	// the path or uri of its icon
	public String icon;
}

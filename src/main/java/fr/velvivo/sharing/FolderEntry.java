package fr.velvivo.sharing;

public final class FolderEntry {
    public final String documentId;
    public final String relativePath;
    public final int depth;

    /**
     * The constructor takes the depth first, unlike the field order.
     */
    public FolderEntry(int depth, String documentId, String relativePath) {
        this.documentId = documentId;
        this.relativePath = relativePath;
        this.depth = depth;
    }
}

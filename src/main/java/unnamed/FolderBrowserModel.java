package unnamed;

/**
 * Simple bean for data defining the FolderBrowser parameters.
 * This class bundles up all the data value attributes that are set and
 * accessed by the FolderBrowserView.
 */
public final class FolderBrowserModel
{
    /**
     * Fields are public and set directly by the caller before the model is passed to
     * FolderBrowserView.setValue.
     */
    public FolderBrowserModel() { }

    /**
     * When set, only selected folders and the parents of selected folders are listed.
     */
    public boolean filterItems = false;
    public RouteRequest rootFolder;
    public RouteRequest currentFolder;

    public String title;
    public String commandLabel;
    public boolean checkable;
    public PimList collection;

}

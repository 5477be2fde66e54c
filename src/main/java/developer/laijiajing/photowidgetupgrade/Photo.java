/*
 * Plain holder linking a widget id to a frame number, a photo path string and an album name, each
 * set and read through getters and setters with no checks.
 */
package developer.laijiajing.photowidgetupgrade;

public class Photo {

    int WidgetId;
    int Frame;
    String Path;
    String Album;

    public int getWidgetId () {
        return WidgetId;
    }

    public void setWidgetId (int WidgetId) {
        this.WidgetId = WidgetId;
    }

    public String getPath () {
        return Path;
    }

    public void setPath (String Path) {
        this.Path = Path;
    }

    public String getAlbum () {
        return Album;
    }

    public void setAlbum (String Album) {
        this.Album = Album;
    }

    public int getFrame () {
        return Frame;
    }

    public void setFrame (int Frame) {
        this.Frame = Frame;
    }

}

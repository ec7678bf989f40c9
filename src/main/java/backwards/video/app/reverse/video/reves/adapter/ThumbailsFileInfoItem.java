/*
 * Row data for the thumbnail adapter. On top of the base item's text and file it holds the path of
 * a picture or video, a subtitle, and a thumbnail bitmap that the adapter's loader fills in and
 * reuses.
 */
package backwards.video.app.reverse.video.reves.adapter;

import android.graphics.Bitmap;

import java.io.File;

public class ThumbailsFileInfoItem extends BaseInfoItem {
    private String picture;
    private String subTitle;
    /**
     * Null until the adapter's background task sets it; after that, later loads return it without
     * decoding the file again.
     */
    private Bitmap thumb;

    public ThumbailsFileInfoItem() {
    }

    public ThumbailsFileInfoItem(String text, File file, String picture, String subTitle) {
        super(text, file);
        this.picture = picture;
        this.subTitle = subTitle;
    }

    public Bitmap getThumb() {
        return thumb;
    }

    public void setThumb(Bitmap thumb) {
        this.thumb = thumb;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }
}

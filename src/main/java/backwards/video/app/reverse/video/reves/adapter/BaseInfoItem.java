package backwards.video.app.reverse.video.reves.adapter;

import java.io.File;

/**
 * An item of a list: the text it shows and the file it stands for.
 */
public class BaseInfoItem {
    protected String text;
    protected File file;

    public BaseInfoItem() {
    }

    public BaseInfoItem(String text, File file) {
        this.text = text;
        this.file = file;
    }
}

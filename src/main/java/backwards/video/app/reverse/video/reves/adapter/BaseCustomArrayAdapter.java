/*
 * Base list adapter that sends every getView call to the subclass's getCustomView. It keeps a
 * layout inflater and the row layout id for subclasses to inflate rows with, plus an integer
 * folder type that callers may set and read.
 */
package backwards.video.app.reverse.video.reves.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class BaseCustomArrayAdapter<T> extends ArrayAdapter<T> {
    private int folderType;
    protected LayoutInflater mInflater;
    protected int mViewResourceId;

    public int getFolderType() {
        return folderType;
    }

    /**
     * Leaves mInflater null and mViewResourceId zero, so a subclass built this way has no layout
     * to inflate rows from.
     */
    public BaseCustomArrayAdapter(Context ctx) {
        super(ctx, 0);
    }

    public BaseCustomArrayAdapter(Context ctx, int row_list, List<T> data) {
        super(ctx, row_list, data);
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mViewResourceId = row_list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public abstract View getCustomView(int position, View convertView, ViewGroup parent);

    public void setFolderType(int folderType) {
        this.folderType = folderType;
    }
}

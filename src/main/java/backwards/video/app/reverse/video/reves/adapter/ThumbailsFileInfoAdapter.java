/*
 * Shows a thumbnail in each row and opens the tapped file in a viewer app. Once a row's ImageView
 * is measured, getCustomView starts an AsyncTask that returns the item's cached thumb, or builds
 * one from a video frame or a decoded image and caches it on the item. A DownloadedDrawable
 * placeholder on the view holds a weak reference to that task, so a recycled view's older load can
 * be found and cancelled, and a finished load is applied only if the view still points to it. A
 * tap stores the item's path and connects a MediaScannerConnection; when the scan completes, an
 * ACTION_VIEW intent opens the scanned uri and the connection is closed.
 */
package backwards.video.app.reverse.video.reves.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import backwards.video.app.reverse.video.reves.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import k.gcm.lib.utils.BitmapLoader;

public class ThumbailsFileInfoAdapter extends BaseCustomArrayAdapter<ThumbailsFileInfoItem> implements MediaScannerConnection.MediaScannerConnectionClient {
    /**
     * Static and reassigned from getContext on every getCustomView call; DownloadedDrawable, the
     * toasts and the scanner connection all read it.
     */
    private static Context context;
    /**
     * Placeholder bitmap shared by every instance; DownloadedDrawable draws it while a thumbnail
     * loads.
     */
    private static Bitmap background;

    /**
     * Path of the last tapped item, read when the connection comes up, so a second tap before that
     * replaces the file that gets scanned.
     */
    private String SCAN_PATH;
    private static final String FILE_TYPE = "video/mp4";
    /**
     * Holds at most one connection: startScan disconnects the previous one, and onScanCompleted
     * disconnects this one and sets the field to null.
     */
    private MediaScannerConnection conn;
    public String[] allFiles;


    public ThumbailsFileInfoAdapter(Context ctx) {
        super(ctx);

    }

    /**
     * Decodes the placeholder into the static field before any row is bound, because
     * DownloadedDrawable reads it.
     */
    public ThumbailsFileInfoAdapter(Context ctx, int row_list, List<ThumbailsFileInfoItem> data) {
        super(ctx, row_list, data);
        background = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_file);
    }

    @Override
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        final View v;
        final ViewHolder holder;
        final ThumbailsFileInfoItem item = getItem(position);
        // Set here, before any placeholder or listener that uses the static context is created.
        context = getContext();

        if (convertView == null) {
            v = mInflater.inflate(mViewResourceId, null);
            holder = new ViewHolder();
            holder.imgPicture = v.findViewById(R.id.img_list_item_folder_image);
            v.setTag(holder);

        } else {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }

        // True when the view has no load running or its load was for another item and was just
        // cancelled. For example, a recycled view still loading item A and now bound to item B has
        // A's task cancelled and gets a new task for B.
        if (cancelPotentialDownload(item, holder.imgPicture)) {
            // wait until the image view is laid out to know its measured size
            ViewTreeObserver vto = holder.imgPicture.getViewTreeObserver();
            // The size is read in onPreDraw, once layout has measured the view, so that
            // BitmapLoader can decode to the view's size.
            vto.addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // Removed on the first call, so each bind starts exactly one task even
                            // though pre-draw fires on every frame.
                            holder.imgPicture.getViewTreeObserver().removeOnPreDrawListener(this);
                            int finalHeight = holder.imgPicture.getMeasuredHeight();
                            int finalWidth = holder.imgPicture.getMeasuredWidth();
                            // this is just start downloading data in thread , not block on main UI thread
                            ImageDownloaderTask task = new ImageDownloaderTask(holder.imgPicture, finalWidth, finalHeight);
                            task.item = item;
                            DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
                            // update holder.imagePicture with background temporarilly until
                            // UI thread get image picture data
                            holder.imgPicture.setImageDrawable(downloadedDrawable);
                            // start execute thread
                            task.execute(item);
                            return true;
                        }

                    });


        }
        //listner is added here - to play the added video
        View.OnClickListener showItemClickListener = new View.OnClickListener() {
            // Reads the path from the item captured when the row was bound.
            public void onClick(View arg0) {

                String picturePath = item.getPicture();
                File folder = new File("/sdcard/ReverseVideo/");

                allFiles = folder.list();

                // The tapped item's own file, whatever the folder holds now.
                SCAN_PATH = picturePath;

                try {
                    // Starts the asynchronous chain: connect, then onMediaScannerConnected scans
                    // SCAN_PATH, then onScanCompleted opens the scanned uri.
                    startScan();

                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "There is no application to open selected video: " + picturePath,
                            Toast.LENGTH_LONG).show();
                }
            }
        };

        // Set again on every bind, so a recycled row opens its current item rather than the item
        // it showed before.
        holder.imgPicture.setOnClickListener(showItemClickListener);

        return v;
    }

    // Stop existing downloading when the same ImageView is used for other display
    private static boolean cancelPotentialDownload(ThumbailsFileInfoItem item, ImageView imageView) {
        ImageDownloaderTask imageDownloaderTask = getImageDownloaderTask(imageView);

        if (imageDownloaderTask != null) {
            ThumbailsFileInfoItem i = imageDownloaderTask.item;
            // A task with no item, or with an item that is not equal to this one, comes from an
            // earlier bind of this recycled view.
            if (i == null || !i.equals(item)) {
                imageDownloaderTask.cancel(true);
            } else {
                // The same item is already being loaded.
                return false;
            }
        }
        // Also true when the view holds no placeholder. After a load finishes the view holds a
        // plain bitmap, so rebinding even the same item starts a new task, which then returns the
        // item's cached thumb.
        return true;

    }

    /**
     * Returns null for a null view, for any drawable other than the placeholder, or when the
     * weakly held task has been collected.
     */
    private static ImageDownloaderTask getImageDownloaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
                return downloadedDrawable.getImageDownloaderTask();
            }
        }
        return null;
    }

    //Save images and Id view
    private static class ViewHolder {

        private ImageView imgPicture;
    }

    // Internal class to hold picture data and height,width variable.
    // This class is used for downloading picture data on the backgroud and has to complete
    // before get executed on UI thread
    private class ImageDownloaderTask extends AsyncTask<ThumbailsFileInfoItem, Void, Bitmap> {
        /**
         * Weak, so a pending task does not keep a scrolled-away view alive; onPostExecute copes
         * with a cleared reference.
         */
        private final WeakReference<ImageView> imageViewReference;
        private int width;
        private int height;

        private ThumbailsFileInfoItem item;

        public ImageDownloaderTask(ImageView imageView, int wid, int hei) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.width = wid;
            this.height = hei;
        }


        @Override
        protected Bitmap doInBackground(ThumbailsFileInfoItem... params) {
            Bitmap bmp;
            // A cached thumb skips decoding. A null decode result is stored as null, so that item
            // is decoded again on its next load.
            if (params[0].getThumb() != null) {
                bmp = params[0].getThumb();
            } else {
                String picturePath = params[0].getPicture();
                if (isVideoFile(picturePath)) {
                    bmp = ThumbnailUtils.createVideoThumbnail(picturePath, MediaStore.Video.Thumbnails.MICRO_KIND);
                } else {
                    bmp = BitmapLoader.decodeBitmap(picturePath, width, height);
                }
                params[0].setThumb(bmp);
            }

            return bmp;
        }

        /**
         * The suffix match is case-sensitive: "clip.MP4" does not match and goes to BitmapLoader
         * as an image.
         */
        private boolean isVideoFile(String picturePath) {
            return picturePath.endsWith(".flv")
                    || picturePath.endsWith(".avi")
                    || picturePath.endsWith(".mp4")
                    || picturePath.endsWith(".webm");
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                ImageDownloaderTask imageDownloaderTask = getImageDownloaderTask(imageView);
                // Change bitmap only if this process is still associated with this ImageView
                if (this == imageDownloaderTask) {
                    // A cleared reference gives a null view, and getImageDownloaderTask returns
                    // null for it, which never equals this, so this line runs only with a live
                    // view.
                    imageView.setImageBitmap(bitmap);
                }
            }
        }


    }

    /**
     * Placeholder drawable that also ties an ImageView to its loading task through a weak
     * reference, so the drawable does not keep a finished or cancelled task alive.
     */
    static class DownloadedDrawable extends BitmapDrawable {

        private final WeakReference<ImageDownloaderTask> imageDownloaderTaskReference;

        public DownloadedDrawable(ImageDownloaderTask bitmapDownloaderTask) {
            // Needs the static context and background already set, so it may only be built after
            // getCustomView and the list constructor have run.
            super(context.getResources(), background);
            imageDownloaderTaskReference = new WeakReference<>(bitmapDownloaderTask);
        }

        public ImageDownloaderTask getImageDownloaderTask() {
            return imageDownloaderTaskReference.get();
        }
    }

    @Override
    public void onMediaScannerConnected() {
        // Scans the last tapped path as video/mp4; this result arrives later in onScanCompleted.
        conn.scanFile(SCAN_PATH, FILE_TYPE);
    }

    @Override
    public void onScanCompleted(final String path, Uri uri)
    {
        try {
            // With a null uri nothing is opened, but the finally block still closes the
            // connection.
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);

                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            // This callback may run off the main thread, so the toast is shown from there.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "There is no application to open selected video: " + path,
                            Toast.LENGTH_LONG).show();
                }
            });
        } finally {
            // Runs on success, on a missing viewer app and on a null uri, so no connection is left
            // open after a scan.
            conn.disconnect();
            conn = null;
        }
    }

    private void startScan() {
        // Only one connection is tracked, so an earlier one still waiting is closed before it can
        // scan and open a second viewer.
        if (conn != null) {
            conn.disconnect();
        }
        conn = new MediaScannerConnection(context, this);
        conn.connect();
    }

}

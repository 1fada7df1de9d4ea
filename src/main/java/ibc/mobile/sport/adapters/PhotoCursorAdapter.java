/*
 * Shows photo rows from a cursor as image cells, choosing for each row between a thumbnail loaded
 * from the thumbnails folder and a "take photo" placeholder based on its "filename" and "_id"
 * columns. newView inflates the layout once and keeps a ViewHolder in the view's tag. bindView
 * reuses that holder for every recycled view. It first clears the image, listeners and tag, so
 * nothing from an earlier row carries over. Taps and long presses are reported as photo ids
 * through onPhotoClickListener, which has to be non-null by then because the handlers call it
 * without a check.
 */
package ibc.mobile.sport.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import ibc.mobile.sport.R;
import ibc.mobile.sport.utils.Constants;

import java.io.File;

public class PhotoCursorAdapter extends SimpleCursorAdapter {
    private Context context;
    private int layout;
    private LayoutInflater layoutInflater;
    private final Integer gridwidth;
    /**
     * Receives the photo id of the tapped cell: onPhotoClick and onPhotoLongClick for cells
     * showing a thumbnail, onPhotoTake for placeholder cells.
     */
    public interface OnPhotoClickListener{
        void onPhotoClick(Long idPho);
        void onPhotoLongClick(Long idPho);
        void onPhotoTake(Long idPho);
    };
    OnPhotoClickListener onPhotoClickListener;

    public PhotoCursorAdapter(Context ctx, int layout, Cursor c,
                              String[] from, int[] to, int flags, Integer width) {
        super(ctx, layout, c, from, to, flags);
        this.context = ctx;
        this.layout = layout;
        this.layoutInflater = LayoutInflater.from(context);
        this.gridwidth = width;
        File thumbPath = new File(Constants.THUMBS_FOLDER);
        // mkdirs also creates missing parent folders. If the folder already exists it just returns
        // false, and the result is ignored either way.
        thumbPath.mkdirs();
    }

    public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
        View view = layoutInflater.inflate(layout, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return view;
    }

    public void bindView(View view, Context context, final Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        String picture = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
        Long idPho = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        // Views are recycled, so image, listeners and tag are reset before anything else. A row
        // with an empty filename keeps this blank, non-clickable state.
        holder.imagenView.setImageDrawable(null);
        holder.imagenView.setOnClickListener(null);
        holder.imagenView.setOnLongClickListener(null);
        // The handlers read the id back from the view tag instead of from the cursor, because the
        // shared cursor has moved to other rows by the time a tap happens.
        holder.imagenView.setTag(idPho);
        if(!TextUtils.isEmpty(picture)){
            // An id of 0 with a non-empty filename marks the placeholder cell. With filename "abc"
            // and id 0 the cell shows makephoto and a tap calls onPhotoTake(0). With id 7 it loads
            // THUMBS_FOLDER + "/abc.jpg".
            if (idPho != 0) {
                String picturePath = Constants.THUMBS_FOLDER + "/" + picture + ".jpg";
                Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                // decodeFile returns null for a missing or unreadable file. In that case the image
                // view stays cleared, with no listeners, as reset above.
                if (bitmap != null) {
                    holder.imagenView.setImageBitmap(bitmap);
                    holder.imagenView.setTag(idPho);
                    holder.imagenView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Long idPho = (Long) v.getTag();
                                onPhotoClickListener.onPhotoClick(idPho);   // Hand photo management to listener
                            }
                    });
                    holder.imagenView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            onPhotoClickListener.onPhotoLongClick((Long)view.getTag());
                            // Returning true consumes the long press, so the plain click handler
                            // does not also fire afterwards.
                            return true;
                        }
                    });
                }
            }
            else {
                holder.imagenView.setImageResource(R.drawable.makephoto);
                holder.imagenView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Long idPho = (Long) v.getTag();
                        onPhotoClickListener.onPhotoTake(idPho);   // Hand photo taking to listener
                    }
                });
            }
        }
    }

    /**
     * Caches the single ImageView with id "image", so bindView avoids a findViewById on every
     * bind.
     */
    private class ViewHolder {
        ImageView imagenView;
        ViewHolder(View v) {
            imagenView = (ImageView) v.findViewById(R.id.image);
        } // ViewHolder constructor
    } // class ViewHolder
}

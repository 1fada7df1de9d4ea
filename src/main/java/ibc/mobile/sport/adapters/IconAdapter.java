/*
 * Shows a list of icons in a RecyclerView, one icon_cell per IconModel, and reports taps through
 * OnIconListener. onBindViewHolder hands each holder its model and the listener. The holder sets
 * the image from the model's resource id and wires the row click to pass that same model back, so
 * the caller learns which icon was chosen.
 */
package ibc.mobile.sport.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ibc.mobile.sport.R;
import ibc.mobile.sport.models.IconModel;

import java.util.List;

public class IconAdapter extends RecyclerView.Adapter<IconAdapter.MyViewHolder> {

    private final List<IconModel> iconList;
    private final OnIconListener onIconListener;

    public IconAdapter(List<IconModel> iconList, OnIconListener onIconListener) {
        this.iconList = iconList;
        this.onIconListener = onIconListener;
    }


    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.icon_cell, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.bind(iconList.get(position), onIconListener);
    }

    @Override
    public int getItemCount() {
        return iconList.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView iconImage;

        public MyViewHolder(View itemView) {
            super(itemView);
            iconImage = itemView.findViewById(R.id.iconImage);
        }

        /**
         * A new click listener is attached on every bind. A recycled holder therefore reports the
         * icon it currently shows, not the one it was first bound to.
         */
        public void bind(final IconModel icon, final OnIconListener onIconListener) {
            iconImage.setImageResource(icon.getImageId());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onIconListener.onIconClick(icon);
                }
            });
        }

    }

    /**
     * Implemented by the screen that owns the list. It receives the IconModel whose cell was
     * tapped.
     */
    public interface OnIconListener {
        void onIconClick(IconModel icon);
    }
}

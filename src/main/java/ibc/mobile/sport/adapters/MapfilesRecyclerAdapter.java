/*
 * Lists downloadable map files in a RecyclerView and keeps each row's selection in the
 * ServerMapfile object itself. Each row shows title, description, modification time and size in
 * megabytes. The row shows either a checkbox or, while that file is downloading, a progress image.
 * Checking the box or tapping the row writes the new state through setChecked. Callers read the
 * chosen files back from getMapfileList.
 */
package ibc.mobile.sport.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ibc.mobile.sport.R;
import ibc.mobile.sport.pojo.ServerMapfile;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MapfilesRecyclerAdapter
        extends RecyclerView.Adapter<MapfilesRecyclerAdapter.ViewHolder> {

    /**
     * Kept by reference, so getMapfileList, clear and addAll all work on the caller's list.
     * Checked state lives on the items, not in the adapter.
     */
    private List<ServerMapfile> mapfileList;

    public List<ServerMapfile> getMapfileList() { return mapfileList; }

    public MapfilesRecyclerAdapter(Context context, List<ServerMapfile> items) {
        this.mapfileList = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View mapfileItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.update_mapfile_row, parent, false);
        return new ViewHolder(mapfileItem);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.onBind(position);
    }


    @Override
    public int getItemCount() {
        return mapfileList.size();
    }


    /**
     * These change the list without notifying the RecyclerView. The caller must refresh the
     * adapter afterwards.
     */
    public void clear(){
        mapfileList.clear();
    }

    public void addAll(List<ServerMapfile> censos){
        mapfileList.addAll(censos);
    }

    public void checkAll(){
    }

    public class ViewHolder extends BaseViewHolder {

        public CheckBox checkBox;
        public ImageView downloadingView;
        public TextView titleView, descView, stampView, sizeView;

        public ViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            downloadingView = (ImageView) itemView.findViewById(R.id.downloadingView);
            titleView = (TextView) itemView.findViewById(R.id.titleView);
            descView = (TextView) itemView.findViewById(R.id.descView);
            stampView = (TextView) itemView.findViewById(R.id.stampView);
            sizeView = (TextView) itemView.findViewById(R.id.sizeView);
        }

        @Override
        protected void clear() {
            checkBox.setChecked(false);
            titleView.setText("");
            descView.setText("");
            stampView.setText("");
            sizeView.setText("");
        }
        public void onBind(final int position) {
            super.onBind(position);
            final ServerMapfile mapfile = mapfileList.get(position);
            titleView.setText(mapfile.getTitle());
            descView.setText(mapfile.getDesc());
            // getModified is passed to Date(long) as epoch milliseconds. It is formatted in the
            // device's default time zone and locale.
            Date modified =  new Date(mapfile.getModified());

            stampView.setText(
                    new SimpleDateFormat("dd/MM/yyyy HH:mm").format(modified)
            );
            // Bytes are divided by 1024 twice and rounded half-up to one decimal. For example
            // 5,242,880 bytes shows as "5.0MB", and 1,600,000 shows as "1.5MB".
            sizeView.setText(
                    new BigDecimal(mapfile.getSize() / 1024.0 / 1024.0).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "MB"
            );

            // quita el listener del elemento anterior antes de reciclar la vista
            checkBox.setOnCheckedChangeListener(null);
            // The box is set from the model while no listener is attached, so this step does not
            // write back into any item.
            checkBox.setChecked(mapfile.isChecked());
            // While downloading, the box is unchecked and hidden and the progress image is shown.
            // The listener is still detached here, so the model's checked flag is left as it is.
            if(mapfile.isDownloading()){
                checkBox.setChecked(false);
                downloadingView.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);
            } else {
                downloadingView.setVisibility(View.GONE);
                checkBox.setVisibility(View.VISIBLE);
            }
            // Attached after the view state is set. From now on only user changes, or the row
            // click below, update this row's mapfile.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    System.out.println("MAPFILE CHECK CHANGED");
                    mapfile.setChecked(b);
                    System.out.println("MAPFILE CHECKED: " + mapfileList.get(position).isChecked());
                }
            });

            // Tapping anywhere on the row flips the checkbox. That fires the listener above, so
            // the model is updated the same way as a direct tap on the box.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(checkBox.isChecked()){
                        checkBox.setChecked(false);
                    } else {
                        checkBox.setChecked(true);
                    }
                }
            });
        }

        @Override
        public String toString() {
            return super.toString() + " '" + titleView.getText() + "'";
        }
    }
}

/*
 * Binds a list of DrawerItem objects to rows of a side menu, each row showing the item's icon and
 * name in the row layout passed by the caller. getView reuses the recycled row when the list
 * offers one and inflates a new one otherwise. The layout must contain views with the ids
 * drawerIcon and drawerItemName.
 */
package ibc.mobile.sport.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ibc.mobile.sport.R;
import ibc.mobile.sport.utils.DrawerItem;

import java.util.List;

/**
 * Filas de los menús laterales: icono y título de cada DrawerItem, con el layout recibido.
 */
public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

    /**
     * Kept so getView can inflate the same layout that was handed to the superclass, since it
     * binds the row itself.
     */
    private final int layoutResID;

    public CustomDrawerAdapter(Context context, int layoutResourceID, List<DrawerItem> listItems) {
        super(context, layoutResourceID, listItems);
        this.layoutResID = layoutResourceID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Passing the parent with false gives the row the parent's layout params without
            // attaching it, because the list attaches rows itself.
            view = LayoutInflater.from(getContext()).inflate(layoutResID, parent, false);
        }
        DrawerItem item = getItem(position);
        ((ImageView) view.findViewById(R.id.drawerIcon)).setImageResource(item.getImgResID());
        ((TextView) view.findViewById(R.id.drawerItemName)).setText(item.getItemName());
        return view;
    }
}

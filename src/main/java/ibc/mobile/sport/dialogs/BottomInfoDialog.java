/*
 * Bottom sheet that shows a map point's symbol, title, optional description and position, all read
 * from its argument bundle. newInstance returns a bare fragment, so the caller must attach the
 * arguments before showing it. onViewCreated reads every value from that bundle. onCreateDialog
 * turns off the window dimming so the map stays fully visible.
 */
package ibc.mobile.sport.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import ibc.mobile.sport.R;
import ibc.mobile.sport.utils.LatLonFormat;

/**
 * Bottom sheet with the chart information of a map POI: its symbol, title lines, description
 * and position. Arguments: "titulo", "descripcion", "symbol" (drawable name), "latitude" and
 * "longitude".
 */
public class BottomInfoDialog extends BottomSheetDialogFragment {

    public static BottomInfoDialog newInstance() {
        return new BottomInfoDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_info_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();

        ImageView symbolView = view.findViewById(R.id.symbolView);
        TextView titleView = view.findViewById(R.id.titleView);
        TextView descView = view.findViewById(R.id.descView);
        TextView positionView = view.findViewById(R.id.positionView);

        titleView.setText(args.getString("titulo"));
        String desc = args.getString("descripcion");
        descView.setText(desc);
        // A missing or empty description hides the view entirely, so no blank gap is left under
        // the title.
        descView.setVisibility(desc == null || desc.isEmpty() ? View.GONE : View.VISIBLE);

        //Symbol drawable by name, the default buoy when the chart symbol has no drawable
        Context context = requireContext();
        // getIdentifier returns 0 when this package has no drawable of that name, and that is the
        // case that selects the fallback below.
        int imageId = context.getResources().getIdentifier(args.getString("symbol"), "drawable", context.getPackageName());
        symbolView.setImageResource(imageId != 0 ? imageId : R.drawable.bnc);

        // getDouble yields 0.0 for a missing key, so a bundle without a position shows 0° on both
        // axes.
        double latitude = args.getDouble("latitude");
        double longitude = args.getDouble("longitude");
        // Latitude comes first, then longitude, each formatted by LatLonFormat.toGM and followed
        // by its hemisphere, with two spaces between the pairs.
        positionView.setText(LatLonFormat.toGM(latitude) + " " + LatLonFormat.getLatitudeHemisphere(latitude)
                + "  " + LatLonFormat.toGM(longitude) + " " + LatLonFormat.getLongitudeHemisphere(longitude));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstance) {
        //Keep the map behind the sheet at full brightness
        Dialog dialog = super.onCreateDialog(savedInstance);
        // The window may be absent, so the dimming is only changed when there is one.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setDimAmount(0);
        }
        return dialog;
    }
}

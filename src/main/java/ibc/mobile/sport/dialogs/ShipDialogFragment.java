/*
 * Shows a floating, draggable detail panel for one AIS vessel, chosen by the "mmsi" integer
 * argument. onCreateView binds the views, makes the dialog window non-modal and undimmed, and
 * subscribes to the DataViewModel's AIS list. Each list update looks up the vessel by MMSI again
 * and rewrites the text fields. A toggle button shows or hides the extra section, and a close
 * button dismisses the dialog. Values that are missing from the model are shown blank or as N/D.
 */
package ibc.mobile.sport.dialogs;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.R;
import ibc.mobile.sport.models.AisVesselModel;
import ibc.mobile.sport.utils.TimeUtil;
import ibc.mobile.sport.viewmodels.DataViewModel;

import java.math.BigDecimal;

public class ShipDialogFragment extends DialogFragment {
    private ImageView infoCloseButton;
    private ImageView moreButton;
    private LinearLayout moreLayout;
    private TextView mixedView;
    private TextView velView;
    private TextView distView;
    private TextView brgView;    // BRG is Bearing
    private TextView cogView;
    private TextView callView;
    private TextView draughtView;
    private TextView cpaView;
    private TextView tcpaView;
    private TextView hdgView;
    private String filename;
    private DataViewModel dataViewModel;

    public static ShipDialogFragment newInstance() {
        ShipDialogFragment fragment = new ShipDialogFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_dialog_ais_ship, container);
        ITripApplication application = ((ITripApplication) requireActivity().getApplication());
        // The provider is given the application as its owner, so the DataViewModel belongs to the
        // application's store rather than to this dialog.
        dataViewModel = new ViewModelProvider(application, application.getViewModelFactory()).get(DataViewModel.class);
        moreLayout = view.findViewById(R.id.moreLayout);
        mixedView = (TextView) view.findViewById(R.id.mixedView);
        velView = view.findViewById(R.id.velView);
        distView = view.findViewById(R.id.distView);
        brgView = view.findViewById(R.id.couView);
        cogView = (TextView) view.findViewById(R.id.rumboView);
        callView = (TextView) view.findViewById(R.id.callView);
        draughtView = (TextView) view.findViewById(R.id.draughtView);
        hdgView = (TextView) view.findViewById(R.id.hdgView);
        cpaView = (TextView) view.findViewById(R.id.cpaView);
        tcpaView = (TextView) view.findViewById(R.id.tcpaView);
        infoCloseButton = view.findViewById(R.id.infoCloseButton);
        moreButton = (ImageView) view.findViewById(R.id.moreButton);
        // Drops the title bar so the custom layout fills the whole dialog.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_NOT_TOUCH_MODAL passes touches outside the dialog on to the windows behind it, so
        // the screen underneath stays usable while the panel is open. Clearing FLAG_DIM_BEHIND
        // keeps that screen undimmed.
        getDialog().getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Lets the user drag the dialog around the screen
        view.setOnTouchListener(new View.OnTouchListener() {
            // The touch point inside the view at ACTION_DOWN is kept between events, so the spot
            // the user grabbed stays under the finger.
            int orgX, orgY;
            int offsetX, offsetY;
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        orgX = (int) event.getX();
                        orgY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The window origin is the finger's screen position minus the grab offset.
                        // For example, grabbing at (40, 20) and moving to raw (300, 500) puts the
                        // window's top-left corner at (260, 480).
                        offsetX = (int) event.getRawX() - orgX;
                        offsetY = (int) event.getRawY() - orgY;
                        final WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();

                        // TOP|LEFT gravity makes x and y absolute offsets from the screen's
                        // top-left corner instead of offsets from the centre.
                        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                        layoutParams.x = offsetX;
                        layoutParams.y = offsetY;
                        getDialog().getWindow().setAttributes(layoutParams);
                        break;
                }
                // Consuming ACTION_DOWN is what keeps the following ACTION_MOVE events coming to
                // this listener.
                return true;
            }
        });

        infoCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShipDialogFragment.this.dismiss();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (moreLayout.getVisibility() == View.GONE) {
                    moreLayout.setVisibility(View.VISIBLE);
                } else {
                    moreLayout.setVisibility(View.GONE);
                }
            }
        });

        // The observer is tied to the view lifecycle, so updates stop once the dialog's view is
        // destroyed. The whole list is scanned and the last entry with a matching MMSI wins. If
        // none matches, the fields keep their previous text.
        dataViewModel.getAisData().observe(getViewLifecycleOwner(), aisData -> {
            AisVesselModel aisVesselModel = null;
            for (AisVesselModel ais : aisData) {
                if (ais.mmsi == getArguments().getInt("mmsi")) aisVesselModel = ais;
            }
            if (aisVesselModel != null) {
                // A blank or whitespace-only name falls back to the MMSI, and to an empty string
                // when the MMSI is null too.
                mixedView.setText(
                        (aisVesselModel.vessel_name == null || aisVesselModel.vessel_name.trim().isEmpty()) ? (aisVesselModel.mmsi != null ? aisVesselModel.mmsi.toString() : "") : aisVesselModel.vessel_name.trim().toString()
                );
                distView.setText(aisVesselModel.distanceTo != null ? aisVesselModel.distanceTo.toString() : "");
                brgView.setText(aisVesselModel.bearingTo != null ? aisVesselModel.bearingTo.toString() + "°" : "");
                cogView.setText(aisVesselModel.course != null ? aisVesselModel.course.toString() + "°" : "");
                velView.setText(aisVesselModel.speed != null ? aisVesselModel.speed.toString() : "");
                callView.setText(aisVesselModel.call_sign != null ? aisVesselModel.call_sign : "N/D");
                draughtView.setText(aisVesselModel.draught != null ? aisVesselModel.draught.toString() : "N/D");
                // NaN counts as unknown. Any other value is rounded half-up to one decimal, so
                // 7.84 is shown as 7.8m.
                cpaView.setText(aisVesselModel.cpaDistance != null && !aisVesselModel.cpaDistance.isNaN() ? new BigDecimal(aisVesselModel.cpaDistance).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "m" : "N/D");
                tcpaView.setText(aisVesselModel.cpaTime != null ? TimeUtil.formatDecimalHours(aisVesselModel.cpaTime) : "N/D");
                // 511 is the AIS value for "heading not available", so it is shown as N/D, the
                // same as a null heading.
                hdgView.setText(aisVesselModel.heading != null && aisVesselModel.heading != 511 ? aisVesselModel.heading.toString() + "°" : "N/D");
            }
        });
        return view;
    }

}

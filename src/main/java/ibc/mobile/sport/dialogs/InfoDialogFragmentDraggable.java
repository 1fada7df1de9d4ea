/*
 * Shows the text passed under the "datapacket" argument in a floating, untitled dialog that does
 * not dim or block the screen behind it and that the user can drag by its body. The root view's
 * touch listener moves the dialog window to follow the finger. The close button dismisses it.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ibc.mobile.sport.R;

public class InfoDialogFragmentDraggable extends DialogFragment {

    private ImageView closeButton;
    private TextView dataView;

    private String filename;

    /**
     * Sets no arguments, so the caller must call setArguments before showing, or the text lookup
     * fails.
     */
    public static InfoDialogFragmentDraggable newInstance() {
        return new InfoDialogFragmentDraggable();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dialog_info, container);
        dataView = view.findViewById(R.id.dataView);
        closeButton = view.findViewById(R.id.infoCloseButton);

        //Remove dialog title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Let touches outside the dialog reach the windows behind it
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);


        // Falls back to "Without Data" when the key is absent.
        dataView.setText(getArguments().getString("datapacket", "Without Data"));

        view.setOnTouchListener(new View.OnTouchListener() {
            private int orgX, orgY;
            private int offsetX, offsetY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records the grab point inside the view, so the window keeps that offset
                        // under the finger.
                        orgX = (int) event.getX();
                        orgY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Example: grabbed at x=40, finger at raw x=300, window x becomes 260.
                        offsetX = (int) event.getRawX() - orgX;
                        offsetY = (int) event.getRawY() - orgY;
                        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
                        // Top-left gravity makes x and y absolute screen offsets rather than
                        // offsets from the centre.
                        params.gravity = Gravity.TOP | Gravity.LEFT;
                        params.x = offsetX;
                        params.y = offsetY;
                        getDialog().getWindow().setAttributes(params);
                }
                // Returning true consumes DOWN so later MOVE events keep arriving.
                return true;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}

/*
 * Edits the name of one route stored behind the app's content provider. newInstance stores the
 * route id in the arguments. onCreateDialog queries the provider for that route's name to prefill
 * the text field, and the save button writes the edited text back with an update on the same row
 * URI. Cancel closes without writing anything. Both buttons are recolored in an OnShowListener,
 * because they only exist once the dialog is shown.
 */
package ibc.mobile.sport.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import ibc.mobile.sport.R;
import ibc.mobile.sport.database.IbcProvider;

public class RouteNameDialogFragment extends DialogFragment {
    
    public static RouteNameDialogFragment newInstance(int routeId) {
        RouteNameDialogFragment frag = new RouteNameDialogFragment();
        Bundle args = new Bundle();
        args.putInt("_id", routeId);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing "_id" argument reads as 0, so the query and update would then target route 0.
        final Integer routeId = getArguments().getInt("_id");
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fragment_dialog_route_name,
                                       null);
        final EditText nameField = (EditText) layout.findViewById(R.id.nameView);
        // The row URI is ROUTE_URI plus "/" plus the id, so route 7 queries ROUTE_URI/7, and only
        // the name column is requested.
        Cursor cursor = getActivity().getContentResolver().query(Uri.parse(IbcProvider.ROUTE_URI + "/" + routeId.toString()),
                                                                 new String[] {"name"},
                                                                 null,
                                                                 null,
                                                                 null);
        // Only the first row is read, and the cursor is closed right after taking the single name
        // value.
        if (cursor != null) {
            cursor.moveToFirst();
            nameField.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            cursor.close();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(getActivity().getResources().getString(R.string.label_route_name))
                .setPositiveButton(getResources().getString(R.string.button_save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The text is saved exactly as typed, with no trimming, and an empty name
                        // is saved as well.
                        saveRouteName(routeId, nameField.getText().toString());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = builder.create();
        // Both buttons get the same holo blue color once the dialog is shown.
        dialog.setOnShowListener(dialogInterface -> {
            Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            buttonPositive.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark));
            Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            buttonNegative.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark));
        });
        return dialog;
    }
    
    private void saveRouteName(Integer routeId, String routeName) {
        ContentValues routeValues = new ContentValues();
        routeValues.put("name", routeName);
        // Updates by row URI with no selection arguments, and the returned row count is ignored.
        getActivity().getContentResolver().update(Uri.parse(IbcProvider.ROUTE_URI + "/" + routeId), routeValues, null, null);
    }
}

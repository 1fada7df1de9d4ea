/*
 * Exports a time slice of raw AIS records to a pair of text files and hands the file name to the
 * host activity to share or play. onCreateDialog fills the from-date and from-time fields with the
 * oldest stored stamp and wires them to picker dialogs. onStart then replaces the share and play
 * button handlers, so each one parses the fields, reads the interval radio and calls exportAisLog.
 * exportAisLog queries the raw AIS provider, writes a .ais and a .tim file into the AIS folder and
 * records the name in exportedAis, which the handler passes to mCallback.
 */
package ibc.mobile.sport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import ibc.mobile.sport.R;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.utils.Constants;
import ibc.mobile.sport.utils.Validation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * AisExportDialogFragment
 * Dialogs are the most intuitive user interface (UI) metaphor for handling special-case requests.
 * Their only effect on a layout is to introduce a new Window that may or may not fill the screen.
 * The reason to use a dialog fragment instead of a single dialog object is that the fragment can
 * manage the state of a dialog across instantiations and control the dialog appearance.
 */
public class AisExportDialogFragment extends DialogFragment {

	/**
	 * Input fields filled by onCreateDialog, updateDate and updateTime, and read back by the
	 * button handlers in onStart; they are only set once onCreateDialog has run.
	 */
	private EditText fromDateView, fromTimeView;
	private RadioGroup exportIntervalRadio;
	/**
	 * Milliseconds of the oldest stored AIS stamp, given to the date picker as its starting point;
	 * stays 0 when that stamp can't be read.
	 */
	private long iniMillis = 0;
	/**
	 * Name, not path, of the file written by exportAisLog; the button handlers read it right after
	 * a successful export to tell the host which file to use.
	 */
	private String exportedAis = "";
    /**
     * Host callback, set in onAttach and cleared in onDetach.
     */
    private OnAisExportListener mCallback;

    // Container Activity must implement this interface
    public interface OnAisExportListener {

        /**
         * Receives the .ais file name, which lives in the AIS folder, after the play button
         * exports successfully.
         */
        void onAisPlay(String fileName);
        void onAisShare(String fileName);
        void onAisExportFailed(String error);
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails at attach time when the host doesn't implement the listener, with a
		// message naming the host, instead of failing later at the first button press.
		try {
            mCallback = (OnAisExportListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAisExportListener");
        }
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mCallback = null;
	}	
	
	
	/**
	 * Takes no arguments; every value the dialog uses comes from stored data and user input.
	 */
	public static AisExportDialogFragment newInstance() {
		AisExportDialogFragment frag = new AisExportDialogFragment();
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View layout = layoutInflater.inflate(R.layout.fragment_dialog_export_ais, null);

        fromDateView = (EditText) layout.findViewById(R.id.fromDateView);
		fromTimeView = (EditText) layout.findViewById(R.id.fromTimeView);
		exportIntervalRadio = (RadioGroup) layout.findViewById(R.id.exportIntervalRadio);
		
		//Define default dates...
        Cursor minDateCursor = getActivity().getContentResolver().query(IbcProvider.AISRAW_URI,
        		new String[]{"MIN(stamp) as stamp"}, null, null, null);
        // MIN(stamp) yields a single row, so the cursor is moved to it without a count check; if
        // the stamp is missing or can't be parsed, the exception is logged, both fields stay empty
        // and iniMillis stays 0.
        if (minDateCursor != null) {
        	minDateCursor.moveToFirst();
			try {
				SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Stamps are stored as yyyy-MM-dd HH:mm:ss text; the parsed date is shown split
				// into dd/MM/yyyy and HH:mm, the same two parts the export handlers later join and
				// parse as dd/MM/yyyyHH:mm.
				Date minDate = dFormat.parse(minDateCursor.getString(minDateCursor.getColumnIndexOrThrow("stamp")));
				dFormat = new SimpleDateFormat("dd/MM/yyyy");
				String DateToStr = dFormat.format(minDate);
				fromDateView.setText(DateToStr);
				dFormat = new SimpleDateFormat("HH:mm");
				DateToStr = dFormat.format(minDate);
				fromTimeView.setText(DateToStr);
		        Calendar initialDate = Calendar.getInstance();
		        initialDate.setTime(minDate);
				iniMillis = initialDate.getTimeInMillis();
			}
			catch (Exception e) {e.printStackTrace();}
        	minDateCursor.close();
        }
        
		//Activate dialog data pickers...
		fromDateView.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// The date picker opens at the oldest stored stamp, whereas the time picker below
	        	// is given no starting value.
	        	DialogFragment newFragment = DatePickerDialogFragment.newInstance(iniMillis);
				newFragment.show(getActivity().getSupportFragmentManager(), "fragment_date_picker_dialog");
	        }
		});
		fromTimeView.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	DialogFragment newFragment = new TimePickerDialogFragment();
	        	newFragment.show(getActivity().getSupportFragmentManager(), "fragment_time_picker_dialog");
	        }
	    });

		// Share and play get empty handlers here because onStart installs the working click
		// listeners on those buttons; those listeners don't dismiss on their own, so the dialog
		// stays open when input is incomplete or the export fails.
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setView(layout)
		.setIcon(R.drawable.ais_log_file)
		.setTitle(getActivity().getResources().getString(R.string.title_dialog_export_ais))
		.setPositiveButton(getResources().getString(R.string.button_export_share), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {}
		})
		.setNegativeButton(getResources().getString(R.string.button_export_play), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {}
		})
		.setNeutralButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		}).create();
		// The buttons exist only once the dialog is shown, so their text colour is set in the show
		// listener.
		dialog.setOnShowListener(dialogInterface -> {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark));
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark));
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark));
		});
		return dialog;
	}
	
	
	@Override
	public void onStart() {
		super.onStart();

		// onStart runs after the dialog is created and shown, so getButton returns the real
		// buttons here.
		AlertDialog dialog = (AlertDialog) getDialog();
		// If dialog is not null (Just prevention mechanism..
		if (dialog != null) {
			Button positiveButton = (Button) dialog.getButton(Dialog.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Check text fields.
					Validation validate = new Validation();
					// Both fields must hold text; otherwise the click does nothing and the dialog
					// stays open.
					if (validate.hasText(fromDateView) && validate.hasText(fromTimeView)) {
						try {
							// The pattern matches the two field texts joined with no separator, a
							// date followed directly by a time such as 14:30; a parse failure is
							// caught below and leaves the dialog open.
							SimpleDateFormat dFormat = new SimpleDateFormat("dd/MM/yyyyHH:mm");
							Date fromDate = dFormat.parse(fromDateView.getText().toString()+fromTimeView.getText().toString());
							//Define export interval in minutes
							int interval = 30;
							if (exportIntervalRadio.getCheckedRadioButtonId() == R.id.int15Radio) {
								interval = 15;
							} else if (exportIntervalRadio.getCheckedRadioButtonId() == R.id.int30Radio) {
								interval = 30;
							} else if (exportIntervalRadio.getCheckedRadioButtonId() == R.id.int45Radio) {
								interval = 45;
							} else if (exportIntervalRadio.getCheckedRadioButtonId() == R.id.int60Radio) {
								interval = 60;
							}
							// Dismisses and notifies only on success; on failure the dialog stays
							// open, and when the interval has no data exportAisLog has already
							// shown an error dialog.
							if (exportAisLog(fromDate, interval)) {
								dialog.dismiss();
								//Notify activity to share exported AIS log.
								mCallback.onAisShare(exportedAis);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});

			// Same steps as the share button, differing only in calling onAisPlay.
			Button negativeButton = (Button) dialog.getButton(Dialog.BUTTON_NEGATIVE);
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Check text fields.
					Validation validate = new Validation();
					if (validate.hasText(fromDateView) && validate.hasText(fromTimeView)) {
						try {
							SimpleDateFormat dFormat = new SimpleDateFormat("dd/MM/yyyyHH:mm");
							Date fromDate = dFormat.parse(fromDateView.getText().toString()+fromTimeView.getText().toString());
							//Define export interval in minutes
							int interval = 30;
							if (exportIntervalRadio.getCheckedRadioButtonId() == R.id.int15Radio) {
								interval = 15;
							} else if (exportIntervalRadio.getCheckedRadioButtonId() == R.id.int30Radio) {
								interval = 30;
							} else if (exportIntervalRadio.getCheckedRadioButtonId() == R.id.int45Radio) {
								interval = 45;
							} else if (exportIntervalRadio.getCheckedRadioButtonId() == R.id.int60Radio) {
								interval = 60;
							}
							if (exportAisLog(fromDate, interval)) {
								dialog.dismiss();
								//Notify activity to play exported AIS log.
								mCallback.onAisPlay(exportedAis);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}

	}
	
	//Update from date value when selected in dialog.
	public void updateDate(int iYear, int iMonth, int iDay) {
		// Day and month are zero-padded to two digits (day 5 becomes 05), giving the dd/MM/yyyy
		// text the export handlers parse; iMonth is written exactly as passed in.
		fromDateView.setText(String.format("%02d", iDay)+"/"+String.format("%02d", iMonth)+"/"+iYear);
	}

	//Update from time value when selected in dialog.
	public void updateTime(int iHour, int iMin) {
		// For example updateTime(9, 5) shows 09:05, matching the HH:mm part of the parse pattern.
		fromTimeView.setText(String.format("%02d", iHour)+":"+String.format("%02d", iMin));
	}

	//Replaces path separators so a value stays a single file name component.
	private static String fileNamePart(String value) {
		// For example a vessel name A/B becomes A_B, so the value can't add a folder level to the
		// path built from it.
		return value.replace('/', '_').replace('\\', '_');
	}

	/*
	 * Creates an AIS log file and its time file given a certain time interval.
	 * 
	 * @param fromDate
	 * @param interval minutes
	 * 
	 * @return boolean
	 */
	private boolean exportAisLog(final Date fromDate, final int interval) {
		// Returns true only when both files were written to the end; false when no message falls
		// in the interval, a query returns null, or writing throws.
		boolean success = false;
		Date toDate;
		String mmsi, name, limits[], dateStr = "nulldate";
		String mmsiLimits[];
		//Setup log limits
		limits = new String[2];
		//Add time interval to initial date
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(fromDate);
		// For example a start of 10:45 with interval 30 gives an end of 11:15; Calendar carries
		// past midnight into the next day.
		calendar.add(Calendar.MINUTE, interval);
		toDate = calendar.getTime();
		//---
		SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Bounds use the same text format as stored stamps, so BETWEEN compares them as strings
		// and includes both ends; this ordering works because the fields run from year down to
		// second with fixed widths.
		limits[0] = dFormat.format(fromDate);
		limits[1] = dFormat.format(toDate);

		//Retrieve mmsi and vessel name from first message in interval
		mmsi = null;
		// Appending LIMIT 1 to the sort clause returns only the earliest message in the interval
		// that carries an mmsi; only that vessel's messages are exported.
		Cursor mmsiCursor = getActivity().getContentResolver().query(IbcProvider.AISRAW_URI,
			new String[]{"mmsi"}, "mmsi IS NOT NULL AND stamp BETWEEN ? AND ?",
			limits, "stamp LIMIT 1");
		if (mmsiCursor != null) {
			mmsiCursor.moveToFirst();
			if (mmsiCursor.getCount() > 0) {
				mmsi = mmsiCursor.getString(mmsiCursor.getColumnIndexOrThrow("mmsi"));
				mmsiLimits = new String[3];
				mmsiLimits[0] = mmsi;
				mmsiLimits[1] = limits[0];
				mmsiLimits[2] = limits[1];
				name = null;
				// The vessel name comes from the earliest record of the same mmsi in the interval
				// that has one; it stays null, and the file name uses NN, when none does.
				Cursor nameCursor = getActivity().getContentResolver().query(IbcProvider.AISRAW_URI,
						new String[]{"vessel_name"}, "vessel_name IS NOT NULL AND mmsi = ? AND stamp BETWEEN ? AND ?",
						mmsiLimits, "stamp LIMIT 1");
				if (nameCursor != null) {
					nameCursor.moveToFirst();
					if (nameCursor.getCount() > 0)
						name = nameCursor.getString(nameCursor.getColumnIndexOrThrow("vessel_name"));
					nameCursor.close();
				}
				// All messages of that mmsi in the interval, oldest first, including those without
				// a vessel name.
				Cursor cursor = getActivity().getContentResolver().query(IbcProvider.AISRAW_URI,
						new String[]{"message","stamp"}, "mmsi = ? AND stamp BETWEEN ? AND ?",
						new String[]{mmsi,limits[0],limits[1]}, "stamp");
				if (cursor != null) {
			        File logfile, timfile;
			        File path;
			        //Create AIS folder if it does not yet exist...
			        path = new File(Constants.AIS_FOLDER);
			        // mkdirs does nothing when the folder already exists.
			        path.mkdirs();
			        //---
			        cursor.moveToFirst();
		            // dateStr takes the stamp of the first exported message, not the requested
		            // start, in ddMMyyyyHHmm form; it stays nulldate if that stamp can't be
		            // parsed.
		            try {
						SimpleDateFormat msgFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date msgDate = msgFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("stamp")));
						msgFormat = new SimpleDateFormat("ddMMyyyyHHmm");
						dateStr = msgFormat.format(msgDate);
					} catch (Exception e) {e.printStackTrace();}
			        //Create ais and tim file
			        logfile = new File(Constants.AIS_FOLDER, fileNamePart(mmsi)+"_"+
			        		(name!=null ? fileNamePart(name.replace(' ', '_')) : "NN")+"_"+dateStr+".ais");
			        // Both files share one base name of mmsi, name and date, differing only in
			        // extension; for example mmsi 123 with name SEA BIRD gives 123_SEA_BIRD_
			        // followed by dateStr and .ais or .tim.
			        timfile = new File(Constants.AIS_FOLDER, fileNamePart(mmsi)+"_"+
			        		(name!=null ? fileNamePart(name.replace(' ', '_')) : "NN")+"_"+dateStr+".tim");
		        	// Files are created only when the .ais file is missing. Both writers below
		        	// overwrite, so exporting the same start minute again replaces the contents
		        	// of the existing files.
		        	if (!logfile.exists()) {
			        	try {
				        	logfile.createNewFile();
				        	timfile.createNewFile();
			        	} catch (Exception e) {e.printStackTrace();}
		        	}
		        	exportedAis = logfile.getName();
					try {
						BufferedWriter buf = new BufferedWriter(new FileWriter(logfile, false));
						BufferedWriter tim = new BufferedWriter(new FileWriter(timfile, false));
				        // Each row writes one line to both files, so line n of the .tim file holds
				        // the stamp of line n of the .ais file; lines end in CR LF.
				        while (!cursor.isAfterLast()) {
							buf.append(cursor.getString(cursor.getColumnIndexOrThrow("message")));
							buf.append("\r\n"); // Line separator.
							tim.append(cursor.getString(cursor.getColumnIndexOrThrow("stamp")));
							tim.append("\r\n"); // Line separator.
				        	cursor.moveToNext();
				        }
				        buf.close();
				        tim.close();
	                    // Reached only after both writers closed without an exception.
	                    success = true;
					} catch (Exception e) {e.printStackTrace();}
					cursor.close();
				}
			} else {
				// No message with an mmsi falls in the interval: the user sees an error dialog and
				// the method returns false.
				DialogFragment errorExportFragment = ErrorDialogFragment.newInstance(getActivity().getResources().getString(R.string.label_no_interval_data));
				errorExportFragment.show(getActivity().getSupportFragmentManager(), "fragment_error_dialog");
			}	
			mmsiCursor.close();
		}

		return success;
	}	
}

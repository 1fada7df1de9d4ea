package ibc.mobile.sport.dialogs;

import androidx.fragment.app.DialogFragment;

/**
 * AboutDialogFragment
 * Dialogs are the most intuitive user interface (UI) metaphor for handling special-case requests.
 * Their only effect on a layout is to introduce a new Window that may or may not fill the screen.
 * The reason to use a dialog fragment instead of a single dialog object is that the fragment can
 * manage the state of a dialog across instantiations and control the dialog appearance.
 */
public class AboutDialogFragment extends DialogFragment {
}

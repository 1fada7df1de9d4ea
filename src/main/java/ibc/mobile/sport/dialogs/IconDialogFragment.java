/*
 * Presents a full-screen grid of icons so the user can pick one, and reports the pick or the close
 * to a listener. The listener is injected through newInstance and setDialogListener rather than
 * taken from the host, and it is held only in a field, so a fragment the system re-creates has
 * none. onCreateView builds a fixed list of IconModel entries and binds it to an IconAdapter that
 * calls back into onIconClick. The grid's width depends on whether the host activity reports
 * itself as a tablet. A pick forwards the icon and dismisses the dialog, and any close runs
 * onDismiss, which notifies onIconDialogDismiss.
 */
package ibc.mobile.sport.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ibc.mobile.sport.ITripActivity;
import ibc.mobile.sport.R;
import ibc.mobile.sport.adapters.IconAdapter;
import ibc.mobile.sport.models.IconModel;

import java.util.ArrayList;

/**
 * Acts as the adapter's click receiver, so the adapter needs no reference to the outer listener.
 */
public class IconDialogFragment extends DialogFragment implements IconAdapter.OnIconListener{

    /**
     * Set only through setDialogListener; when null, icon clicks neither report nor dismiss the
     * dialog.
     */
    private OnIconDialogListener mCallback;
    private IconAdapter adapter;
    private RecyclerView recyclerView;

    public static IconDialogFragment newInstance(OnIconDialogListener mListener){
        IconDialogFragment fragment = new IconDialogFragment();
        fragment.setDialogListener(mListener);
        return fragment;
    }

    /**
     * Replaces any earlier listener, so it can also be called after newInstance to redirect
     * events.
     */
    public void setDialogListener(OnIconDialogListener mListener) {
        this.mCallback = mListener;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        try {
            // Called from inside the dismiss callback itself; any exception it throws is printed
            // and swallowed so that the listener below is still reached.
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs on every close, including the one that follows an icon pick, so a listener sees
        // onIconSelect and then onIconDialogDismiss.
        if (mCallback != null) {
            mCallback.onIconDialogDismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = -1; //WindowManager.LayoutParams.MATCH_PARENT;
            int height = -1; //WindowManager.LayoutParams.MATCH_PARENT;
            // Filling the screen in both directions is done after super.onStart(), which shows the
            // dialog, so the theme's default window size does not override it.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_icon, container);

        // A fixed catalogue of 85 entries, rebuilt on every onCreateView call. Each name string
        // matches the name of the drawable it is paired with, and adding an icon needs both a
        // drawable resource and a line here.
        final ArrayList<IconModel> list = new ArrayList<>();

        list.add(new IconModel("anchorage", R.drawable.anchorage));
        list.add(new IconModel("dome", R.drawable.dome));
        list.add(new IconModel("light", R.drawable.light));
        list.add(new IconModel("obstruction", R.drawable.obstruction));
        list.add(new IconModel("pilot", R.drawable.pilot));
        list.add(new IconModel("pna", R.drawable.pna));
        list.add(new IconModel("polo", R.drawable.polo));
        list.add(new IconModel("post", R.drawable.post));
        list.add(new IconModel("prohibition", R.drawable.prohibition));
        list.add(new IconModel("rock", R.drawable.rock));
        list.add(new IconModel("rocka", R.drawable.rocka));
        list.add(new IconModel("rockc", R.drawable.rockc));
        list.add(new IconModel("tower", R.drawable.tower));
        list.add(new IconModel("wreckd", R.drawable.wreckd));
        list.add(new IconModel("wrecks", R.drawable.wrecks));
        list.add(new IconModel("yachtport", R.drawable.yachtport));
        list.add(new IconModel("bamc", R.drawable.bamc));
        list.add(new IconModel("bamct", R.drawable.bamct));
        list.add(new IconModel("bamlam", R.drawable.bamlam));
        list.add(new IconModel("bamlamt", R.drawable.bamlamt));
        list.add(new IconModel("bamnamct", R.drawable.bamnamct));
        list.add(new IconModel("bamnamlbt", R.drawable.bamnamlbt));
        list.add(new IconModel("bamnct", R.drawable.bamnct));
        list.add(new IconModel("bamnlbt", R.drawable.bamnlbt));
        list.add(new IconModel("bnamct", R.drawable.bnamct));
        list.add(new IconModel("bnamlbt", R.drawable.bnamlbt));
        list.add(new IconModel("bnamnct", R.drawable.bnamnct));
        list.add(new IconModel("bnamnlbt", R.drawable.bnamnlbt));
        list.add(new IconModel("bnc", R.drawable.bnc));
        list.add(new IconModel("bnlb", R.drawable.bnlb));
        list.add(new IconModel("bnrnct", R.drawable.bnrnct));
        list.add(new IconModel("bnrnlbt", R.drawable.bnrnlbt));
        list.add(new IconModel("brbct", R.drawable.brbct));
        list.add(new IconModel("brblb", R.drawable.brblb));
        list.add(new IconModel("brblbt", R.drawable.brblbt));
        list.add(new IconModel("brc", R.drawable.brc));
        list.add(new IconModel("brct", R.drawable.brct));
        list.add(new IconModel("brlr", R.drawable.brlr));
        list.add(new IconModel("brlrt", R.drawable.brlrt));
        list.add(new IconModel("brvrc", R.drawable.brvrc));
        list.add(new IconModel("brvrct", R.drawable.brvrct));
        list.add(new IconModel("brvrlr", R.drawable.brvrlr));
        list.add(new IconModel("brvrlrt", R.drawable.brvrlrt));
        list.add(new IconModel("bvc", R.drawable.bvc));
        list.add(new IconModel("bvct", R.drawable.bvct));
        list.add(new IconModel("bvlv", R.drawable.bvlv));
        list.add(new IconModel("bvlvt", R.drawable.bvlvt));
        list.add(new IconModel("bvrvc", R.drawable.bvrvc));
        list.add(new IconModel("bvrvct", R.drawable.bvrvct));
        list.add(new IconModel("bvrvlv", R.drawable.bvrvlv));
        list.add(new IconModel("bvrvlvt", R.drawable.bvrvlvt));
        list.add(new IconModel("bzamc", R.drawable.bzamc));
        list.add(new IconModel("bzamct", R.drawable.bzamct));
        list.add(new IconModel("bzamlam", R.drawable.bzamlam));
        list.add(new IconModel("bzamlamt", R.drawable.bzamlamt));
        list.add(new IconModel("bzbc", R.drawable.bzbc));
        list.add(new IconModel("bzblb", R.drawable.bzblb));
        list.add(new IconModel("bzbrc", R.drawable.bzbrc));
        list.add(new IconModel("bzbrct", R.drawable.bzbrct));
        list.add(new IconModel("bzbrlb", R.drawable.bzbrlb));
        list.add(new IconModel("bzbrlbt", R.drawable.bzbrlbt));
        list.add(new IconModel("bzbvc", R.drawable.bzbvc));
        list.add(new IconModel("bzbvct", R.drawable.bzbvct));
        list.add(new IconModel("bzbvlb", R.drawable.bzbvlb));
        list.add(new IconModel("bzbvlbt", R.drawable.bzbvlbt));
        list.add(new IconModel("bznc", R.drawable.bznc));
        list.add(new IconModel("bznlb", R.drawable.bznlb));
        list.add(new IconModel("bznrnct", R.drawable.bznrnct));
        list.add(new IconModel("bznrnlbt", R.drawable.bznrnlbt));
        list.add(new IconModel("bzrc", R.drawable.bzrc));
        list.add(new IconModel("bzrct", R.drawable.bzrct));
        list.add(new IconModel("bzrlr", R.drawable.bzrlr));
        list.add(new IconModel("bzrlrt", R.drawable.bzrlrt));
        list.add(new IconModel("bzrvrc", R.drawable.bzrvrc));
        list.add(new IconModel("bzrvrct", R.drawable.bzrvrct));
        list.add(new IconModel("bzrvrlr", R.drawable.bzrvrlr));
        list.add(new IconModel("bzrvrlrt", R.drawable.bzrvrlrt));
        list.add(new IconModel("bzvc", R.drawable.bzvc));
        list.add(new IconModel("bzvct", R.drawable.bzvct));
        list.add(new IconModel("bzvlv", R.drawable.bzvlv));
        list.add(new IconModel("bzvlvt", R.drawable.bzvlvt));
        list.add(new IconModel("bzvrvc", R.drawable.bzvrvc));
        list.add(new IconModel("bzvrvct", R.drawable.bzvrvct));
        list.add(new IconModel("bzvrvlv", R.drawable.bzvrvlv));
        list.add(new IconModel("bzvrvlvt", R.drawable.bzvrvlvt));

        recyclerView = (RecyclerView)view.findViewById(R.id.iconGridView);
        // Passes this fragment as the adapter's OnIconListener, which is how taps reach
        // onIconClick.
        adapter = new IconAdapter(list, this);

        RecyclerView.LayoutManager mLayoutManager;

        // The cast requires the host to be an ITripActivity. Tablets get 6 columns and other
        // devices 4, so the 85 icons take 15 rows or 22 rows, and in both cases the last row holds
        // a single icon.
        if (((ITripActivity)getActivity()).isTablet()) {
            mLayoutManager = new GridLayoutManager(getActivity(), 6);
        } else {
            mLayoutManager = new GridLayoutManager(getActivity(), 4);
        }

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(mLayoutManager);

        // getDialog() is already set here because DialogFragment creates the dialog before
        // inflating its view, and the title feature must be requested before the view becomes the
        // dialog's content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        return view;
    }

    /* Listener notified when an icon is selected or the dialog is dismissed. */
    public interface OnIconDialogListener {
        void onIconSelect(IconModel icon);
        void onIconDialogDismiss();
    }

    @Override
    public void onIconClick(IconModel icon) {
        // The null check also gates dismiss(), so without a listener the grid stays open after a
        // tap.
        if (mCallback != null) {
            mCallback.onIconSelect(icon);
            dismiss();
        }
    }
}

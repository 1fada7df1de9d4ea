package ibc.mobile.sport.utils;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Vigila un campo de coordenadas (grados o minutos): al confirmar con el teclado o al perder el
 * foco avisa al listener para recalcular la posición; al confirmar pasa el foco a nextField.
 */
public class LocationWatcher implements TextView.OnEditorActionListener, View.OnFocusChangeListener {

    public interface DMListener {
        void onLocationInputChanged();
    }

    private final EditText nextField;
    private final DMListener listener;

    public LocationWatcher(EditText nextField, DMListener listener) {
        this.nextField = nextField;
        this.listener = listener;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        listener.onLocationInputChanged();
        nextField.requestFocus();
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            listener.onLocationInputChanged();
        }
    }
}

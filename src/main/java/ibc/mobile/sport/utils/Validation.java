package ibc.mobile.sport.utils;

import android.widget.EditText;

import ibc.mobile.sport.R;

/**
 * Validación de campos de texto de los formularios.
 */
public class Validation {

    // Verdadero si el campo tiene texto (sin contar espacios); si no, marca el campo con un error
    public static boolean hasText(EditText editText) {
        String text = editText.getText().toString().trim();
        editText.setError(null);
        if (text.length() == 0) {
            editText.setError(editText.getContext().getString(R.string.msg_field_required));
            return false;
        }
        return true;
    }
}

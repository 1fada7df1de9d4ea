/*
 * Activation dialog that shows the account email and serial, collects name and phone, and shows
 * the price with an optional discount. newInstance packs every value into the arguments, onCreate
 * wraps a private SharedPreferences file in AndroidPreferences, and onCreateDialog builds an
 * AlertDialog around the inflated layout and wires three buttons. Changing email clears the stored
 * email and reruns SplashActivity initialization. Activate goes either to payment or to free
 * activation depending on whether the discount is 100. Contact asks for a representative. The
 * actions reach the host activity through NotAuthenticatedListener, bound in onAttach and cleared
 * in onDetach.
 */
package ibc.mobile.sport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ibc.mobile.sport.R;
import ibc.mobile.sport.SplashActivity;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.PreferencesFacade;
import ibc.mobile.sport.utils.Validation;

import java.text.NumberFormat;
import java.util.Locale;

public class NotAuthenticatedDialogFragment extends DialogFragment {
    private NotAuthenticatedListener listener;
    Button activateButton, selectEmailButton, contactButton;
    /**
     * Read from the arguments in onCreateDialog and passed unchanged to every listener call.
     */
    Integer activationId;
    TextView emailTextView, tokenTextView, discountLabelView, discountValueView, baseAmountView, finalAmountView, contactPhoneView;
    EditText nameView, phoneView;
    /**
     * Created in onCreate, so it already exists when onCreateDialog wires the email button.
     */
    private PreferencesFacade validationPrefs;

    /**
     * Both amounts arrive as text and are parsed here, so non-numeric text throws before the
     * fragment exists. activationId and discountPercent are unboxed by putInt and must not be
     * null.
     */
    public static NotAuthenticatedDialogFragment newInstance(
            Integer activationId, String email, String serial,
            String baseAmount, Integer discountPercent,
            String finalAmount, String contactPhone, String name, String phone) {
        NotAuthenticatedDialogFragment frag = new NotAuthenticatedDialogFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("serial", serial);
        args.putDouble("base_amount", Double.parseDouble(baseAmount));
        args.putInt("activation_id", activationId);
        args.putInt("discount_percent", discountPercent);
        args.putDouble("final_amount", Double.parseDouble(finalAmount));
        args.putString("contact_phone", contactPhone);
        args.putString("name", name);
        args.putString("phone", phone);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inicializa la instancia de SharedPreferences
        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("iTripValidPrefs", Context.MODE_PRIVATE);
        this.validationPrefs = new AndroidPreferences(sharedPreferences);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fragment_dialog_not_authenticated, requireActivity().findViewById(R.id.notRegisteredDialogRoot));

        activationId = getArguments().getInt("activation_id");

        // Persona
        emailTextView = layout.findViewById(R.id.emailTextView);
        tokenTextView = layout.findViewById(R.id.tokenTextView);
        nameView = layout.findViewById(R.id.nameView);
        phoneView = layout.findViewById(R.id.phoneView);
        selectEmailButton = layout.findViewById(R.id.selectEmailButton);
        activateButton = layout.findViewById(R.id.activateButton);
        contactButton = layout.findViewById(R.id.contactButton);

        // Pricing
        discountLabelView = layout.findViewById(R.id.discountLabelView);
        discountValueView = layout.findViewById(R.id.discountValueView);
        baseAmountView = layout.findViewById(R.id.baseAmountView);
        finalAmountView = layout.findViewById(R.id.finalAmountView);

        // Contact
        contactPhoneView = layout.findViewById(R.id.contactPhoneView);


        emailTextView.setText(getArguments().getString("email"));
        tokenTextView.setText(getArguments().getString("serial"));

        // If the version lookup fails, the activate button keeps the label from the layout.
        try {
            // Obtener el paquete de información
            PackageInfo pInfo = getContext().getPackageManager().
                    getPackageInfo(getContext().getPackageName(), 0);
            // Actualizar el texto del botón con la versión actual
            activateButton.setText(getString(R.string.label_activate) + " " + getString(R.string.app_name_suf) + pInfo.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String name = getArguments().getString("name");
        String phone = getArguments().getString("phone");
        Integer discountPercent = getArguments().getInt("discount_percent");
        Double baseAmount = getArguments().getDouble("base_amount");
        Double finalAmount = getArguments().getDouble("final_amount");

        // The name is prefilled only when it contains a space; a single word, or null, leaves the
        // field empty for the user to type.
        nameView.setText(name != null && name.contains(" ") ? name : "");
        phoneView.setText(phone);
        // A zero discount hides the label, the percentage and the struck-through base price,
        // leaving only the final amount visible; their texts are still set below.
        if (discountPercent.equals(0)) {
            discountLabelView.setVisibility(View.GONE);
            discountValueView.setVisibility(View.GONE);
            baseAmountView.setVisibility(View.GONE);
        }
        discountValueView.setText(discountPercent.toString() + "%");
        baseAmountView.setText(getFormattedAmount(baseAmount));
        // Adds strike-through to the existing paint flags so the base price reads as the old
        // price.
        baseAmountView.setPaintFlags(baseAmountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        finalAmountView.setText(getFormattedAmount(finalAmount));
        contactPhoneView.setText(getArguments().getString("contact_phone"));

        // The cast requires the host to be SplashActivity; from any other activity this button
        // throws a ClassCastException.
        selectEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Limpia el email guardado
                validationPrefs.putString("email", "");
                validationPrefs.save();
                //Reinicia la Splash
                ((SplashActivity) requireActivity()).initializeApp();
                getDialog().dismiss();
            }
        });

        // &= evaluates both checks even when the first fails. A 100 discount calls
        // onFreeActivation and closes the dialog, allowing state loss. Any other discount calls
        // onInitPayment and leaves the dialog open. Listener exceptions are printed and ignored.
        activateButton.setOnClickListener(v -> {
            if (listener != null) {
                boolean isValid = true;
                isValid &= Validation.hasText(nameView);
                isValid &= Validation.hasText(phoneView);
                if (isValid) {
                    try {
                        if (!discountPercent.equals(100))
                            listener.onInitPayment(activationId, nameView.getText().toString(), phoneView.getText().toString());
                        else {
                            listener.onFreeActivation(activationId, nameView.getText().toString(), phoneView.getText().toString());
                            dismissAllowingStateLoss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Requires the same name and phone checks as activation, but only activationId is sent;
        // the dialog closes after the call returns.
        contactButton.setOnClickListener(v -> {
            if (listener != null) {
                boolean isValid = true;
                isValid &= Validation.hasText(nameView);
                isValid &= Validation.hasText(phoneView);
                if (isValid) {
                    try {
                        listener.onContactRepresentative(activationId);
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog
                .Builder(requireActivity())
                .setView(layout)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(getActivity().getResources().getString(R.string.title_activation));

        final AlertDialog dialog = builder.create();
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /**
     * The es-AR locale groups with '.' and uses ',' as the decimal mark. The text is split on the
     * comma and rejoined with no separator, then the decimals are made superscript and half size.
     * For 1500.0, "1.500" has no comma, so it becomes "$1.50000" with "00" raised. For 1234.5, it
     * becomes "$1.2345" with "5" raised at index 6.
     */
    private SpannableString getFormattedAmount(Double amount) {

        // Formatear el número
        NumberFormat numberFormat = NumberFormat.getNumberInstance(new Locale("es", "AR"));
        String[] partes = numberFormat.format(amount).split(",");
        String parteEntera = partes[0];
        String parteDecimal = partes.length > 1 ? partes[1] : "00";

        // Crear un SpannableString con la parte decimal en superíndice
        String numeroFormateado = "$" + parteEntera + parteDecimal;
        SpannableString spannable = new SpannableString(numeroFormateado);

        // Calcular los índices donde aplicar el estilo
        int indiceDecimalInicio = parteEntera.length() + 1; // Incluye el signo de peso
        int indiceDecimalFin = indiceDecimalInicio + parteDecimal.length();

        // Aplicar el tamaño y el superíndice
        spannable.setSpan(new SuperscriptSpan(), indiceDecimalInicio, indiceDecimalFin, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new RelativeSizeSpan(0.5f), indiceDecimalInicio, indiceDecimalFin, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private boolean isValidationSuccessful() {
        return false;
    }

    /**
     * Attaching fails with a ClassCastException unless the host activity implements
     * NotAuthenticatedListener.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Activity activity = requireActivity();
        if (activity instanceof NotAuthenticatedListener) {
            listener = (NotAuthenticatedListener) activity;

        } else {
            throw new ClassCastException(activity.toString() + " must implement NotAuthenticatedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, the activate and contact handlers do nothing until the
        // fragment is attached again.
        listener = null;
    }

    /**
     * Callbacks to the host activity. onInitPayment leaves the dialog open, while the other two
     * are followed by dismissal.
     */
    public interface NotAuthenticatedListener {
        public void onInitPayment(Integer activationId, String name, String phone);

        public void onFreeActivation(Integer activationId, String name, String phone);

        public void onContactRepresentative(Integer activationId);
    }

}

package ibc.mobile.sport.utils;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;

import ibc.mobile.sport.R;

/**
 * The barcode library's scanner screen, with a hint overlay placed over the scanner view.
 */
public class CustomCaptureActivity extends CaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The library's view ids are resolved by name, since its resources are merged into the app
        // package. A missing id yields 0, findViewById returns null and the overlay is skipped.
        int viewId = CustomCaptureActivity.this.getResources().getIdentifier(
                "zxing_barcode_scanner", "id", CustomCaptureActivity.this.getPackageName());
        // This must follow super.onCreate, which inflates the layout being searched.
        ViewGroup viewGroup = (ViewGroup) CustomCaptureActivity.this.findViewById(viewId);

        if (viewGroup != null) {
            // Layout vertical principal
            LinearLayout verticalLayout = new LinearLayout(CustomCaptureActivity.this);
            verticalLayout.setOrientation(LinearLayout.VERTICAL);
            verticalLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            verticalLayout.setBackgroundColor(Color.parseColor("#80000000")); // fondo semitransparente oscuro
            // The padding is in raw pixels, not dp, unlike the icon size and the margins below.
            verticalLayout.setPadding(16, 16, 16, 16); // Padding alrededor del texto y el layout horizontal

            // Primera fila de texto: "Ingrese la URL en el navegador de su PC"
            TextView labelView = new TextView(CustomCaptureActivity.this);
            labelView.setText("Ingrese la URL en el navegador de su PC");
            labelView.setTextSize(14);
            labelView.setTextColor(Color.WHITE); // Color de texto
            labelView.setGravity(Gravity.CENTER);
            verticalLayout.addView(labelView); // Agrega el texto al layout vertical

            // Layout horizontal para el icono y el texto en bold
            LinearLayout horizontalLayout = new LinearLayout(CustomCaptureActivity.this);
            horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
            horizontalLayout.setGravity(Gravity.CENTER); // Centrado en el eje horizontal

            // Ícono
            ImageView iconView = new ImageView(CustomCaptureActivity.this);
            iconView.setImageResource(R.mipmap.ic_launcher); // Establece el ícono

            // Ajuste de tamaño de imagen (por ejemplo, 24dp) en píxeles
            int iconSize = (int) (24 * CustomCaptureActivity.this.getResources().getDisplayMetrics().density); // Conversión de dp a píxeles
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            // The 8 px right margin is also in raw pixels.
            iconParams.setMargins(0, 0, 8, 0); // Espacio a la derecha del ícono
            iconView.setLayoutParams(iconParams);

            // Texto en bold
            TextView boldTextView = new TextView(CustomCaptureActivity.this);
            boldTextView.setText("https://gis.mapportal.example");
            boldTextView.setTextSize(16); // Cambia el tamaño del texto si necesitas
            boldTextView.setTypeface(Typeface.DEFAULT_BOLD); // Negrita
            boldTextView.setTextColor(Color.WHITE); // Color blanco para el texto


            // Agrega el ícono y el texto al layout horizontal
            horizontalLayout.addView(iconView);
            horizontalLayout.addView(boldTextView);

            // Agrega el layout horizontal al layout vertical
            verticalLayout.addView(horizontalLayout);

            // Ajuste de parámetros de posición para el layout principal
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL
            );
            // 16 dp from the top; at density 2 this is 32 px.
            params.topMargin = (int) (16 * CustomCaptureActivity.this.getResources().getDisplayMetrics().density); // Centrado horizontal, desplazado hacia arriba

            // Agrega el layout vertical al ViewGroup
            viewGroup.addView(verticalLayout, params);
        }

        // Configurar el texto de estado
        int statusViewId = CustomCaptureActivity.this.getResources().getIdentifier(
                "zxing_status_view", "id", CustomCaptureActivity.this.getPackageName());
        TextView statusView = (TextView) CustomCaptureActivity.this.findViewById(statusViewId);

        if (statusView != null) {
            statusView.setGravity(Gravity.CENTER_HORIZONTAL);  // Centra horizontalmente
            statusView.setTextSize(16);
            // Keeps the existing left, top and right padding and replaces only the bottom.
            statusView.setPadding(
                    statusView.getPaddingLeft(),
                    statusView.getPaddingTop(),
                    statusView.getPaddingRight(),
                    (int) (16 * CustomCaptureActivity.this.getResources().getDisplayMetrics().density)  // Padding inferior desde el fondo
            );
        }
    }
}

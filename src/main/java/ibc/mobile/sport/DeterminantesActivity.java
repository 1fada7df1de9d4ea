/*
 * Renders every page of a PDF kept in the app's docs folder as a bitmap as wide as the screen and
 * stacks the bitmaps, one image view per page, in the pages layout. onCreate does all the work. It
 * opens the file read-only through PdfRenderer and draws the pages in order. If opening or reading
 * the file throws IOException, it writes the missing-file message, with the absolute path it
 * looked for, into the message view.
 */
package ibc.mobile.sport;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ibc.mobile.sport.utils.Constants;

import java.io.File;
import java.io.IOException;

/**
 * Muestra el documento de determinantes (Docs/determinantes.pdf en la carpeta de la app), una
 * imagen por página. Si el archivo no está, lo avisa en pantalla.
 */
public class DeterminantesActivity extends AppCompatActivity {

    private static final String DETERMINANTES_FILE = "determinantes.pdf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_determinantes);
        setTitle(R.string.title_determinantes);

        LinearLayout pagesLayout = (LinearLayout) findViewById(R.id.pagesLayout);
        TextView messageView = (TextView) findViewById(R.id.determinantesMessageView);
        File pdfFile = new File(Constants.DOCS_FOLDER, DETERMINANTES_FILE);
        // El renderer cierra el descriptor al cerrarse.
        try (PdfRenderer renderer = new PdfRenderer(
                ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY))) {
            int width = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // Página escalada al ancho de la pantalla, sobre fondo blanco
                Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // PdfRenderer allows only one open page at a time, so each page must be closed
                // before the next openPage call.
                page.close();
                ImageView pageView = new ImageView(this);
                // Lets the view size itself to the bitmap's aspect ratio instead of keeping a
                // fixed box around a scaled page.
                pageView.setAdjustViewBounds(true);
                pageView.setImageBitmap(bitmap);
                pagesLayout.addView(pageView);
            }
        } catch (IOException e) {
            // IOException covers both a file that cannot be opened and one PdfRenderer cannot
            // read, and in either case the message shows the full path that was expected.
            messageView.setText(getString(R.string.msg_determinantes_missing, pdfFile.getAbsolutePath()));
        }
    }
}

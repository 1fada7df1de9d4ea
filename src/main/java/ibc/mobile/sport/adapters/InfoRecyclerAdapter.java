/*
 * Shows navigation readouts as boxes, one per list item. Each item is a map whose first entry
 * pairs a key such as speed, course or xtk with its string value. Each ViewHolder reads the
 * night-mode flag, bearing precision and measure unit from preferences once, when it is created.
 * onBind then chooses the displayed text, colour, text size and unit suffix by key. It draws the
 * suffix smaller with a span and takes the label from a string resource named after the key.
 * setTextSize affects only rows bound after it is called. A registered listener is called every
 * time the last position is bound.
 */
package ibc.mobile.sport.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import ibc.mobile.sport.R;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.PreferencesFacade;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InfoRecyclerAdapter
        extends RecyclerView.Adapter<InfoRecyclerAdapter.ViewHolder> {

    /**
     * Key looked up in the "dayNightSetting" preferences. Its stored value is compared with
     * AppCompatDelegate.MODE_NIGHT_YES to pick the brighter colour set.
     */
    public final static String NIGHT_MODE = "night_mode";

    /**
     * The caller's list is kept by reference, not copied. clear and addAll therefore change the
     * caller's list as well.
     */
    private List<HashMap<String, String>> items;
    private int itemLayoutResId;
    /**
     * Base text size passed to TextView.setTextSize, defaulting to 32. Some keys scale it down,
     * for example to half or to three quarters.
     */
    private Integer textSize = 32;
    private PreferencesFacade dayNightPrefs;
    private int desiredHeight;

    public interface OnAllItemsBoundListener {
        void onAllItemsBound();
    }

    private OnAllItemsBoundListener listener;

    /**
     * Lets the caller choose the item layout. That layout must contain every view id the
     * ViewHolder looks up. Day/night state comes from the private "dayNightSetting" preferences
     * file.
     */
    public InfoRecyclerAdapter(
            Context context,
            List<HashMap<String, String>> items,
            int itemLayoutResId) {
        this.itemLayoutResId = itemLayoutResId;
        this.items = items;
        SharedPreferences dayNight = context.getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE);
        dayNightPrefs = new AndroidPreferences(dayNight);
    }

    /**
     * Same as the other constructor but uses the info_box_item layout.
     */
    public InfoRecyclerAdapter(
            Context context,
            List<HashMap<String, String>> items) {
        this.itemLayoutResId = R.layout.info_box_item;
        this.items = items;
        SharedPreferences dayNight = context.getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE);
        dayNightPrefs = new AndroidPreferences(dayNight);
    }

    public void setTextSize(Integer textSize) {
        this.textSize = textSize;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View infoItem = LayoutInflater.from(parent.getContext())
                .inflate(itemLayoutResId, parent, false);
        ViewHolder viewHolder  = new ViewHolder(infoItem);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        holder.itemView.getWidth();
        holder.onBind(position);
        // Binding happens on scroll and on refresh as well as on first layout. The listener
        // therefore fires each time the last position is bound, not just once.
        if (position == getItemCount() - 1) {
            // si es el último elemento, llama al listener (si existe)
            if (listener != null) {
                listener.onAllItemsBound();
            }
        }
    }

    public int getDesiredHeight() {
        return desiredHeight;
    }

    public void setOnAllItemsBoundListener(OnAllItemsBoundListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Neither method notifies the RecyclerView. The caller must call a notify method after
     * changing the list for the change to be drawn.
     */
    public void clear() {
        items.clear();
    }

    public void addAll(List<HashMap<String, String>> items) {
        this.items.addAll(items);
    }


    /**
     * Inner class so it can read the adapter's items, textSize and dayNightPrefs directly.
     */
    public class ViewHolder extends BaseViewHolder {

        private Context context;

        public ConstraintLayout boxView;
        public TextView dummyTextView, mainTextView, labelView;
        public ImageView startImageView, endImageView;
        boolean infoLight;
        int bearingPrecision;
        String measureUnit;

        public ViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            // These three settings are read when the holder is created, not on each bind. A holder
            // keeps the values it started with until the RecyclerView creates new holders.
            infoLight = dayNightPrefs.getInt(NIGHT_MODE, -1) == AppCompatDelegate.MODE_NIGHT_YES;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // When this is 0, course, bearing and nextcourse show only the whole-degree part.
            bearingPrecision = prefs.getInt("bearings_precision", 0);
            measureUnit = prefs.getString("measureUnit", context.getString(R.string.pref_measure_unit_default));

            boxView = (ConstraintLayout) itemView.findViewById(R.id.boxView);
            dummyTextView = itemView.findViewById(R.id.dummyTextView);
            mainTextView = (TextView) itemView.findViewById(R.id.mainTextView);
            labelView = (TextView) itemView.findViewById(R.id.labelView);
            startImageView = itemView.findViewById(R.id.startImageView);
            endImageView = itemView.findViewById(R.id.endImageView);
        }

        /**
         * Resets both icons, both texts and the text colour to their blank defaults.
         */
        @Override
        protected void clear() {
            startImageView.setImageDrawable(null);
            endImageView.setImageDrawable(null);
            labelView.setText("");
            mainTextView.setText("");
            mainTextView.setTextColor(context.getResources().getColor(R.color.colorOnSecondary));
        }

        public void onBind(int position) {
            super.onBind(position);

            HashMap<String, String> map = items.get(position);
            // Only the first entry the iterator returns is used. In a map with several entries,
            // which one appears depends on HashMap order.
            Map.Entry<String, String> entry = map.entrySet().iterator().next();
            String texto = entry.getValue();
            String unit = "";

            // Size, colour and icons are reset on every bind. A recycled holder would otherwise
            // keep the styling of the key it showed before, such as a smaller size or a red xtk
            // colour.
            mainTextView.setTextSize(textSize);
            dummyTextView.setTextSize(textSize);
            mainTextView.setTextColor(context.getResources().getColor(R.color.colorOnSecondary));
            startImageView.setImageDrawable(null);
            endImageView.setImageDrawable(null);

            if (entry.getKey().equals("time")) {
                unit = "h";
            } else if (entry.getKey().equals("position")) {
                // A non-empty position has its spaces turned into line breaks, so each part sits
                // on its own line. The size drops to textSize / 2 - 1, which is 15 with the
                // default 32, using integer division.
                if (!entry.getValue().equals("")) {
                    try {
                        texto = entry.getValue().replace(" ", "\n");
                    } catch (Exception e) {
                        e.printStackTrace();
                        texto = "";
                    }
                    mainTextView.setTextSize(textSize / 2 - 1);
                }
            } else if (entry.getKey().equals("speed")) {
                mainTextView.setTextColor(
                        !infoLight ?
                                context.getResources().getColor(android.R.color.holo_blue_dark) :
                                context.getResources().getColor(android.R.color.holo_blue_bright)
                );
                try {
                    // With measureUnit "KN" the value is shown unchanged with "kt". Otherwise it
                    // is multiplied by 1.852 and rounded half-up to one decimal. For example "5.0"
                    // gives 9.26, shown as "9.3km/h". If parsing fails, the raw value is shown
                    // with "km/h".
                    if (measureUnit.equals("KN")) {
                        unit = "kt";
                    } else {
                        unit = "km/h";
                        BigDecimal kmh = new BigDecimal(Double.parseDouble(entry.getValue()) * (double) 1.852);
                        texto = kmh.setScale(1, BigDecimal.ROUND_HALF_UP).toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (entry.getKey().equals("course")) {
                mainTextView.setTextColor(
                        !infoLight ?
                                context.getResources().getColor(android.R.color.holo_blue_dark) :
                                context.getResources().getColor(android.R.color.holo_blue_bright)
                );
                // The value is split on a comma. The part before it gets a degree sign, and the
                // part after it becomes the small suffix when precision is on. For example "123,4"
                // shows as "123°.4", or "123°" when precision is 0.
                String[] cogparts = entry.getValue().split(",");
                texto = cogparts[0] + "\u00B0";
                if (bearingPrecision != 0) {
                    unit = "." + cogparts[1];
                }
            } else if (entry.getKey().equals("heading")) {
                try {
                    // An integer other than 511 gets a degree sign, and 511 is shown as "N/D".
                    // Text that is not an integer is shown as empty.
                    if (Integer.parseInt(entry.getValue()) != 511) {
                        texto = entry.getValue() + "\u00B0";
                    } else {
                        texto = "N/D";
                    }

                } catch (Exception e) {
                    texto = "";
                    e.printStackTrace();
                }
            } else if (entry.getKey().equals("bearing")) {
                mainTextView.setTextColor(
                        !infoLight ?
                                context.getResources().getColor(android.R.color.holo_green_dark) :
                                context.getResources().getColor(android.R.color.holo_green_light)
                );
                // Same comma split as course, but an empty value is left as it is rather than
                // split.
                if (!entry.getValue().equals("")) {
                    String[] brgparts = entry.getValue().split(",");
                    texto = brgparts[0] + "\u00B0";
                    if (bearingPrecision != 0) {
                        unit = "." + brgparts[1];
                    }
                }
            } else if (entry.getKey().equals("nextcourse")) {
                mainTextView.setTextColor(
                        !infoLight ?
                                context.getResources().getColor(android.R.color.holo_orange_dark) :
                                context.getResources().getColor(android.R.color.holo_orange_light)
                );
                if (!entry.getValue().equals("")) {
                    String[] nextparts = entry.getValue().split(",");
                    texto = nextparts[0] + "\u00B0";
                    if (bearingPrecision != 0) {
                        unit = "." + nextparts[1];
                    }
                }
            } else if (entry.getKey().equals("dist")) {
                mainTextView.setTextColor(
                        !infoLight ?
                                context.getResources().getColor(android.R.color.holo_green_dark) :
                                context.getResources().getColor(android.R.color.holo_green_light)
                );
                unit = "nm";
            } else if (entry.getKey().equals("xtk")) {
                // The sign picks the styling and the text shows the absolute value. For example
                // "-12" shows "12" in red with the xtkleft icon at the start. "7" shows "7" in
                // green with the xtkrightgreen icon at the end. "0" keeps the default colour and
                // no icon.
                if (!entry.getValue().equals("")) {
                    texto = Integer.toString(Math.abs(Integer.parseInt(entry.getValue())));
                    Integer xtk = (int) Math.round(Double.parseDouble(entry.getValue()));
                    if (xtk < 0) {
                        mainTextView.setTextColor(
                                !infoLight ?
                                        context.getResources().getColor(android.R.color.holo_red_dark) :
                                        context.getResources().getColor(android.R.color.holo_red_light)
                        );
                        startImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.xtkleft));
                        endImageView.setImageDrawable(null);
                    } else if (xtk > 0) {
                        mainTextView.setTextColor(
                                !infoLight ?
                                        context.getResources().getColor(android.R.color.holo_green_dark) :
                                        context.getResources().getColor(android.R.color.holo_green_light)
                        );
                        endImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.xtkrightgreen));
                        startImageView.setImageDrawable(null);
                    }
                }
            } else if (entry.getKey().equals("wptnext")) {
                // wptnext is shown at half size, 16 with the default 32. The three ete keys are
                // shown at three quarters, 24 with the default.
                mainTextView.setTextSize(textSize / 2);
                mainTextView.setTextColor(
                        !infoLight ?
                                context.getResources().getColor(android.R.color.holo_green_dark) :
                                context.getResources().getColor(android.R.color.holo_green_light)
                );
            } else if (entry.getKey().equals("destete")) {
                mainTextView.setTextSize((int) (textSize * 0.75));
                mainTextView.setTextColor(
                        !infoLight ?
                                context.getResources().getColor(android.R.color.holo_green_dark) :
                                context.getResources().getColor(android.R.color.holo_green_light)
                );
            } else if (entry.getKey().equals("nextete")) {
                mainTextView.setTextSize((int) (textSize * 0.75));
                mainTextView.setTextColor(
                        !infoLight ?
                                context.getResources().getColor(android.R.color.holo_green_dark) :
                                context.getResources().getColor(android.R.color.holo_green_light)
                );
            } else if (entry.getKey().equals("favete")) {
                mainTextView.setTextSize((int) (textSize * 0.75));
                mainTextView.setTextColor(
                        !infoLight ?
                                context.getResources().getColor(android.R.color.holo_green_dark) :
                                context.getResources().getColor(android.R.color.holo_green_light)
                );
            } else if (entry.getKey().equals("totaleta")) {
                // The three eta keys share a green colour and an "h" suffix.
                mainTextView.setTextColor(
                        !infoLight ?
                                context.getResources().getColor(android.R.color.holo_green_dark) :
                                context.getResources().getColor(android.R.color.holo_green_light)
                );
                unit = "h";
            } else if (entry.getKey().equals("nexteta")) {
                mainTextView.setTextColor(
                        !infoLight ?
                                context.getResources().getColor(android.R.color.holo_green_dark) :
                                context.getResources().getColor(android.R.color.holo_green_light)
                );
                unit = "h";
            } else if (entry.getKey().equals("faveta")) {
                mainTextView.setTextColor(
                        !infoLight ?
                                context.getResources().getColor(android.R.color.holo_green_dark) :
                                context.getResources().getColor(android.R.color.holo_green_light)
                );
                unit = "h";
            } else if (entry.getKey().equals("rot")) {
                try {
                    // The exact string "-99999.0" is shown as "N/D". Any other value is rounded
                    // half-up to one decimal, so "3.14159" becomes "3.1". An unparseable value
                    // shows as empty.
                    if (!entry.getValue().equals("-99999.0")) {
                        BigDecimal rot = new BigDecimal(Double.parseDouble(entry.getValue()));
                        texto = rot.setScale(1, BigDecimal.ROUND_HALF_UP).toString();
                    } else {
                        texto = "N/D";
                    }
                } catch (Exception e) {
                    texto = "";
                    e.printStackTrace();
                }
            } else if (entry.getKey().equals("rotp")) {
                try {
                    // Same "-99999.0" check as rot, but the value is shown without rounding.
                    texto = (!entry.getValue().equals("-99999.0")) ? entry.getValue() : "N/D";
                } catch (Exception e) {
                    texto = "";
                    e.printStackTrace();
                }
            }


            // The unit is appended and then drawn at 40% size by spanning from its start to the
            // end. For example "9.3" with "km/h" gives "9.3km/h", with the span over indexes 3 to
            // 7. An empty unit gives a zero-length span.
            texto = texto + unit;
            Spannable spannable = new SpannableString(texto);
            int unitIndex = texto.length() - unit.length();
            spannable.setSpan(
                    new RelativeSizeSpan(0.4f), unitIndex,
                    texto.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            mainTextView.setText(spannable);
            // The label resource is found by name from the key, such as info_speed for key speed.
            // Each key used in the items therefore needs a matching string resource.
            int intResId = context.getResources().getIdentifier("info_" + entry.getKey(), "string", context.getPackageName());
            labelView.setText(context.getResources().getString(intResId));

            itemView.setOnClickListener(view -> {

            });

        }

        @Override
        public String toString() {
            return super.toString() + " '" + mainTextView.getText() + "'";
        }
    }
}

/*
 * Shows the info items from the shared DataViewModel as a grid of tiles in a RecyclerView and lets
 * the user reorder them by long-press drag. The view model's info LiveData fills the adapter
 * unless a drag is under way. When a drag is dropped, the move goes to the view model and the new
 * key order is saved as a JSON array under "informacion_full_set". On every resume and
 * configuration change, cleanInfoBoxes picks the column count and text size from the screen size
 * in dp. Two helpers render bitmaps: a value box with "m" and an arrow, and a resource image with
 * a label drawn beneath it.
 */
package ibc.mobile.sport.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import ibc.mobile.sport.ITripActivity;
import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.R;
import ibc.mobile.sport.adapters.InfoRecyclerAdapter;
import ibc.mobile.sport.utils.MapUtils;
import ibc.mobile.sport.viewmodels.DataViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * The info fragment showing a grid of tiles, one for each info item
 */
public class InfoFragment extends Fragment {

  public final static String INFOLIGHT = "InfoLight";
  public final static String INFOLIGHT_SETTING = "InfoLightSetting";

  private static final int INFOLOADER_ID = 1;

  private SeekBar xtkBar;

  private DataViewModel dataViewModel;

  private RecyclerView infoGrid;

  private InfoRecyclerAdapter infoAdapter;
  private ActionMode mActionMode = null;

  /**
   * Set while ItemTouchHelper is dragging a tile; the LiveData observer skips refreshing the
   * adapter while it is true, so an update arriving mid-drag does not reset the tiles the user is
   * moving.
   */
  private boolean isDragging = false;

  public static InfoFragment newInstance() {
    InfoFragment frag = new InfoFragment();
    return frag;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The application is the ViewModelStoreOwner, so this DataViewModel instance is shared with
    // any other screen that obtains it the same way (MapLayersFragment does).
    ITripApplication application = (ITripApplication) requireActivity().getApplication();
    dataViewModel = new ViewModelProvider(application, application.getViewModelFactory()).get(DataViewModel.class);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Without this, onCreateOptionsMenu is never called and menu_info is not shown.
    setHasOptionsMenu(true);
  }

  @Override
  public void onAttach(Activity activity) {
    // The hosting activity must implement ITripActivity, otherwise this cast throws
    // ClassCastException when the fragment is attached.
    super.onAttach(activity);
    ((ITripActivity) getActivity()).hideAisWindows();
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View rootView = inflater.inflate(R.layout.fragment_info, container, false);

    // now create info gridview
    initializeDynamicGrid(rootView);
    return rootView;
  }

  /**
   * Create a drawable for the xtk box showing the value, its unit and an arrow
   */
  public BitmapDrawable createThumbDrawable(String label) {
    LinearLayout layout = new LinearLayout(getActivity());
    layout.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    layout.setOrientation(LinearLayout.HORIZONTAL);
    layout.setGravity(Gravity.CENTER);
    TextView view = new TextView(getActivity());
    Drawable xtkBackground = getActivity().getResources().getDrawable(R.drawable.xtk_thumb_background);
    MapUtils.setBackground(layout, xtkBackground);
    view.setGravity(Gravity.CENTER);
    view.setMaxEms(20);
      // The label must parse as an integer, otherwise NumberFormatException is thrown; for example
      // "120" gets 24sp text and "42" gets 36sp.
      if(Integer.parseInt(label) > 99){
        view.setTextSize(24);
      } else {
        view.setTextSize(36);
      }
    view.setTextColor(Color.DKGRAY);
    view.setText(label);
    layout.addView(view);
    TextView unitView = new TextView(getActivity());
    unitView.setGravity(Gravity.CENTER);
    unitView.setMaxEms(20);
    unitView.setTextSize(16);
    unitView.setTextColor(Color.DKGRAY);
    unitView.setText("m");
    layout.addView(unitView);
    ImageView imageView = new ImageView(getActivity());
    imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.xtkright));
    layout.addView(imageView);
    // The layout is never attached to a window, so it has to be measured and laid out here before
    // its drawing cache holds anything.
    layout.measure(View.MeasureSpec.getSize(layout.getMeasuredWidth()), View.MeasureSpec.getSize(layout.getMeasuredHeight()));
    layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
    layout.setDrawingCacheEnabled(true);
    // Bitmap.createBitmap copies the cache, so the drawable keeps its pixels after the cache is
    // disabled on the next step.
    BitmapDrawable drawable = new BitmapDrawable(getActivity().getResources(),
        Bitmap.createBitmap(layout.getDrawingCache()));
    layout.setDrawingCacheEnabled(false);
    return drawable;
  }

  /**
   * Loads the resource as a mutable ARGB_8888 bitmap, then draws it centred at the top of a new
   * canvas with the label plus " >" beneath it in 48px bold black text. The canvas is as wide as
   * the wider of the image and the text, and as tall as the image plus the text height.
   */
  public BitmapDrawable writeOnDrawable(int drawableId, String lab) {

    Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

    String label = lab + " >";

    Typeface tf = Typeface.create("Arial", Typeface.BOLD);

    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setTypeface(tf);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.BLACK);
    paint.setTextSize(48);
    Rect bounds = new Rect();
    paint.getTextBounds(label, 0, label.length(), bounds);

    int destWidth = bm.getWidth();
    // Example: an image 100px wide and text 140px wide give a canvas 140px wide.
    if(bounds.width() > destWidth){
      destWidth = bounds.width();
    }

    int destHeight = bm.getHeight() + bounds.height();
    Bitmap canvasBitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
    canvasBitmap.eraseColor(Color.TRANSPARENT);  // erase transparent color for bitmap

    Canvas canvas = new Canvas(canvasBitmap);

    Paint imagePaint = new Paint();
    imagePaint.setAntiAlias(true);
    imagePaint.setFilterBitmap(true);

    Matrix transMatrix = new Matrix();
    // Centres the image horizontally: with a 140px canvas and a 100px image the shift is 70 - 50 =
    // 20px.
    transMatrix.postTranslate(canvasBitmap.getWidth() / 2 - bm.getWidth() / 2, 0);
    canvas.drawBitmap(bm, transMatrix, imagePaint);

    //Draw Text

    int x = (canvasBitmap.getWidth() / 2) - bounds.width() / 2;
    // The text baseline sits on the bottom edge, so the part of the text above the baseline falls
    // in the bounds.height() strip added below the image.
    int y = canvasBitmap.getHeight();
    //Write the text on image
    canvas.drawText(label, x, y, paint);

    return new BitmapDrawable(getActivity().getResources(), canvasBitmap);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Recomputes columns and text size each time the fragment returns, because the screen size or
    // orientation may have changed while it was away.
    cleanInfoBoxes();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    cleanInfoBoxes();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Ends any open contextual action mode so it does not outlive the paused fragment.
    if (mActionMode != null) {
      mActionMode.finish();
    }
  }

  private void initializeDynamicGrid(View view) {

    infoGrid = (RecyclerView) view.findViewById(R.id.infoGrid);

    // Four columns apply only until onResume calls cleanInfoBoxes, which installs a 2- or 3-column
    // manager.
    infoGrid.setLayoutManager(new GridLayoutManager(getContext(), 4));

    // Starts with an empty list; the info LiveData observer below fills it.
    infoAdapter = new InfoRecyclerAdapter(requireActivity(), new ArrayList<>(), R.layout.info_full_box_item);

    infoGrid.setAdapter(infoAdapter);

    // drag-swipe helper for grid
    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
      // fromPosition keeps the start of the whole drag across the onMove steps (-1 means not yet
      // set), while toPosition follows the latest target. Example: dragging tile 2 over 3 and then
      // 4 gives from 2 and to 4.
      private int fromPosition = -1;
      private int toPosition = -1;

      @Override
      public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Dragging works in all four directions; a swipe flag of 0 turns swiping off.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
      }

      @Override
      public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        if (fromPosition == -1) {
          fromPosition = viewHolder.getAdapterPosition();
        }
        toPosition = target.getAdapterPosition();
        // Only the adapter is told about the visual move; the data itself is moved in the view
        // model when the drag ends.
        infoAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
      }

      @Override
      public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        System.out.println("POSITION SWIPED");
      }

      @Override
      public boolean isLongPressDragEnabled() {
        return true;
      }

      @Override
      public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // Raised as soon as the drag starts so the observer stops overwriting the grid.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
          isDragging = true;
        } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
          // drag finished: apply the move and persist the new box order
          dataViewModel.moveItemInInfo(fromPosition, toPosition);
          fromPosition = -1;
          toPosition = -1;
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
          SharedPreferences.Editor editor = prefs.edit();
          // Each info item is a HashMap, and the key of its first entry is the box identifier. The
          // saved array follows the view model's order after the move and uses the same key format
          // as the default list read in cleanInfoBoxes.
          Iterator infoIter = dataViewModel.getInfoData().getValue().iterator();
          JSONArray postBoxes = new JSONArray();
          while (infoIter.hasNext()) {
            HashMap<String, String> infoItem = (HashMap<String, String>) infoIter.next();
            Map.Entry<String, String> entry = infoItem.entrySet().iterator().next();
            postBoxes.put(entry.getKey());
          }
          editor.putString("informacion_full_set", postBoxes.toString());
          // commit writes synchronously on the UI thread, so the order is stored before the
          // observer resumes.
          editor.commit();
          // Cleared only after saving, so the next LiveData emission redraws the grid in the
          // persisted order.
          isDragging = false;
        }
      }
    });
    itemTouchHelper.attachToRecyclerView(infoGrid);

    // Bound to the view lifecycle, so the observer stops when the view is destroyed; each emission
    // replaces the whole adapter list.
    dataViewModel.getInfoData().observe(getViewLifecycleOwner(), data -> {
      // observe our data adapter
      if (!isDragging) {
        infoAdapter.clear();
        infoAdapter.addAll(data);
        infoAdapter.notifyDataSetChanged();
      }
    });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_info, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The id is read but not used; every item is passed on to the default handling.
    item.getItemId();

    return super.onOptionsItemSelected(item);
  }

  /**
   * Reads the pixel size, status bar height and action bar height to get the aspect ratio and
   * available height. It converts the size to dp, picks the column count and box size from
   * dp-width buckets, then installs a new grid manager and sets the adapter text size to 90% of
   * the box size.
   */
  private void cleanInfoBoxes() {
    DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
    int dispHeight = displaymetrics.heightPixels;
    int dispWidth = displaymetrics.widthPixels;
    int statusBarHeight = 0;
    int actionBarHeight = 0;
    // The status bar height is looked up by resource name in the "android" package; if it is not
    // found the id is 0 and the height stays 0.
    int resource = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resource > 0) {
      statusBarHeight = getResources().getDimensionPixelSize(resource);
    }
    final TypedValue tv = new TypedValue();
    if (requireActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
      actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
    }
    // most common aspect ratios for android
    // - 16/9 = 1.7
    // - 16/10 = 1.6
    // - 18/9 = 2
    // - 18/10 = 1.8
    double aspectRatio;
    // Dividing the longer side by the shorter keeps the ratio at least 1 in either orientation;
    // for example 1080x2340 px gives about 2.17.
    if (dispHeight > dispWidth) {
      aspectRatio = dispHeight / (double) dispWidth;
    } else {
      aspectRatio = dispWidth / (double) dispHeight;
    }
    System.out.println("DISP HEIGHT: " + dispHeight + " | STATUS HEIGHT: " + statusBarHeight + " | ACTION BAR HEIGHT: "
        + actionBarHeight + " | ASPECT RATIO: " + aspectRatio);
    int availableHeight = dispHeight - statusBarHeight - actionBarHeight;
    Display display = getActivity().getWindowManager().getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);

    float density = getResources().getDisplayMetrics().density;
    // dp = px / density; for example 1080 px at density 3.0 is 360 dp.
    float dpHeightf = outMetrics.heightPixels / density;
    float dpWidthf = outMetrics.widthPixels / density;

    int dpHeight = (int) dpHeightf;
    int dpWidth = (int) dpWidthf;

    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(getActivity().getApplicationContext());

    // Every portrait and landscape branch below replaces this stored size.
    Integer boxSize = Integer.valueOf(preferences.getInt("informacion_size", 32));
    // The default key list has 18 entries; the drag handler writes back to the same key. If
    // parsing fails, boxHistory stays null and the error is printed.
    String boxes = preferences.getString("informacion_full_set", "[\"position\", \"time\", \"speed\", \"course\", \"heading\", \"bearing\", \"nextcourse\", \"dist\", \"wptnext\", \"nextete\", \"nexteta\", \"favete\", \"faveta\", \"destete\", \"totaleta\", \"xtk\", \"rot\", \"rotp\"]");
    JSONArray boxHistory = null;
    try {
      boxHistory = new JSONArray(boxes);
    } catch (Exception e) {
      e.printStackTrace();
    }
    Integer numColumns = Integer.valueOf(2);

    // SELECT COLUMNS AND BOX SIZE BASED ON DIMENSIONS
    System.out.println("DENSITY: " + density + " | DPWIDTH: " + dpWidth + " | DPHEIGHT: " + dpHeight);
    // Portrait uses 2 columns. For example, dpWidth 360 falls in the first bucket, giving boxSize
    // 48 and a text size of (int) 43.2 = 43.
    if (dpHeight > dpWidth) {
      // portrait mode
      numColumns = 2;
      if (dpWidth <= 480) {
        boxSize = 48;
        int infoHeight = (int) density * 80;
      } else if (dpWidth <= 600) {
        boxSize = 78;
        int infoHeight = (int) density * 160;
      } else if (dpWidth <= 800) {
        boxSize = 96;
        int infoHeight = (int) density * 200;
      } else if (dpWidth <= 1024) {
        boxSize = 96;
        int infoHeight = (int) density * 300;
      } else {
        boxSize = 112;
        int infoHeight = (int) density * 400;
      }
      if(aspectRatio > 1.7) {
        int boxHeight = availableHeight / 7;
      } else {
        int boxHeight = availableHeight / 6;
      }
    } else {
      // landscape mode
      numColumns = 3;
      if (dpWidth <= 360) {
        boxSize = 48;
        int infoWidth = (int) density * 60;
      } else if (dpWidth <= 720) {
        boxSize = 56;
        int infoWidth = (int) density * 90;
      } else if (dpWidth <= 1024) {
        boxSize = 96;
        int infoWidth = (int) density * 180;
      } else if (dpWidth <= 1280) {
        boxSize = 112;
        int infoWidth = (int) density * 200;
      } else {
        boxSize = 132;
        int infoWidth = (int) density * 400;
      }
      if(aspectRatio > 2.0) {
        int boxHeight = availableHeight / 2;
      } else {
        int boxHeight = availableHeight / 3;
      }
    }

    // change view accordingly

    infoGrid.setLayoutManager(new GridLayoutManager(getContext(), numColumns));

    // and set size for boxes
    infoAdapter.setTextSize((int) (boxSize * 0.9));
  }
}

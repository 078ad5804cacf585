/*
 * Lets the user assign a shape to each of ten picture keypad slots. setupKeypad puts an
 * ImageKeypadView in edit mode with this fragment as listener, and a slot tap saves the slot
 * through AppLockPrefs and opens ShapeDialog. A shape tap comes back to onClick, which reads that
 * saved slot, updates the keypad and the static SHAPE_INDICES, and writes all ten indices as JSON
 * to default preferences. The reset menu item, after confirmation, deletes the slot images p0.jpg
 * to p9.jpg and reloads every slot.
 */
package com.zennolix.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.customview.shape.Shapes;
import com.zennolix.lock.AppLockPrefs;
import com.zennolix.lock.PasscodeContract;
import com.zennolix.lock.modern.ImageKeypadView;
import com.bs.applock.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;

import org.json.JSONArray;

public class PictureSetupFragment extends LockFragment implements PasscodeContract.OnSlotSelectedListener, View.OnClickListener {

    private static final int REQUEST_CODE = 111;
    private TextView titleText;
    private TextView subtitleText;
    private static final String TAG = PictureSetupFragment.class.getSimpleName();
    private int selectedIndex = -1;
    /**
     * Built on the first slot tap and reused after that; onClick dismisses it.
     */
    private ShapeDialog shapeDialog = null;
    private ImageKeypadView gridView;
    private int[] backgrounds = {R.drawable.s1, R.drawable.s2, R.drawable.s3, R.drawable.s4, R.drawable.s5
            , R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9, R.drawable.s10, R.drawable.s11, R.drawable.s12};

    /**
     * Works only once the view exists, that is from onViewCreated on.
     */
    private View findViewFromRoot(@IdRes int resId) {
        return getView().findViewById(resId);
    }

    private void showShapeDialog(int index) {
        selectedIndex = index;
        if (shapeDialog == null) {
            shapeDialog = new ShapeDialog();
            shapeDialog.setClickListener(this);
        }
        // isAdded stops a second show while the sheet is already up, such as on a quick double
        // tap.
        if (shapeDialog != null && !shapeDialog.isAdded()) {
            shapeDialog.show(getFragmentManager(), null);
        }
        // onClick reads the slot back from AppLockPrefs, so this write must happen before a shape
        // is picked.
        AppLockPrefs.setSelectedSlot(index, getActivity());

    }

    private void deleteImages() {
        // Covers slots 0 to 9 inclusive, the same ten that fillSlots reloads; missing files and
        // directories are skipped.
        for (int i = 0; i <= 9; i++) {
            File file = new File(getContext().getFilesDir(), "p" + i + ".jpg");
            if (file.exists() && file.isFile()) {
                file.delete();
            }
        }

        // Reloading afterwards lets each slot redraw without its deleted image.
        fillSlots();
    }

    private void setupKeypad() {
        // The indicator and delete button are hidden because this screen edits slots instead of
        // taking a passcode.
        findViewFromRoot(R.id.idicator).setVisibility(View.GONE);
        findViewFromRoot(R.id.del_btn).setVisibility(View.GONE);
        gridView = (ImageKeypadView) createPasscodeView();
        // Edit mode with no expected passcode, plus this fragment as listener, sends slot taps to
        // onSlotSelected.
        gridView.setEditable(true);
        if (gridView.getMessageView() != null) {
            gridView.getMessageView().setVisibility(View.GONE);
        }
        gridView.setExpectedPasscode(null);
        gridView.setListener(this);
    }

    private void setupToolbar() {
        Toolbar toolbar = getView().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.touch_on_btn);
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
    }

    private void refreshGrid() {
        gridView.refresh();
    }

    public static PictureSetupFragment newInstance() {
        return new PictureSetupFragment();
    }

    private void fillSlots() {
        // Ten slots, indices 0 to 9, matching the image files and the ten SHAPE_INDICES entries
        // written in onClick.
        for (int i = 0; i < 10; i++) {
            gridView.reloadSlot(i);
        }
    }

    @Override
    protected PasscodeContract createPasscodeView() {
        return new ImageKeypadView(getView());
    }

    @Override
    public void onClick(View view) {
        // The tag is the adapter position set in onBindViewHolder, so index is a position in
        // Shapes.ICONS.
        int index = (Integer) view.getTag();
        int slot = AppLockPrefs.getSelectedSlot(getContext());
        gridView.setSlotShape(slot, index);
        AppLockPrefs.setShapesChanged(getContext(), true);
        // The slot comes from AppLockPrefs again, as saved by showShapeDialog; picking the third
        // icon for slot 4 sets SHAPE_INDICES[4] to 2.
        AppLockPrefs.SHAPE_INDICES[AppLockPrefs.getSelectedSlot(getContext())] = index;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // All ten entries go in, in slot order, so the stored string is a full ten-element array
        // rather than just the changed slot.
        JSONArray shapeIndices = new JSONArray();
        shapeIndices.put(AppLockPrefs.SHAPE_INDICES[0]);
        shapeIndices.put(AppLockPrefs.SHAPE_INDICES[1]);
        shapeIndices.put(AppLockPrefs.SHAPE_INDICES[2]);
        shapeIndices.put(AppLockPrefs.SHAPE_INDICES[3]);
        shapeIndices.put(AppLockPrefs.SHAPE_INDICES[4]);
        shapeIndices.put(AppLockPrefs.SHAPE_INDICES[5]);
        shapeIndices.put(AppLockPrefs.SHAPE_INDICES[6]);
        shapeIndices.put(AppLockPrefs.SHAPE_INDICES[7]);
        shapeIndices.put(AppLockPrefs.SHAPE_INDICES[8]);
        shapeIndices.put(AppLockPrefs.SHAPE_INDICES[9]);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("index_test", shapeIndices.toString());
        System.out.println(shapeIndices.toString());
        // commit writes synchronously, so the new indices are stored before the sheet closes.
        editor.commit();
        // shapeDialog is set here, because this listener is only attached to the sheet that
        // showShapeDialog built.
        shapeDialog.dismiss();
    }

    /**
     * Bottom sheet listing every icon in Shapes.ICONS; a tap hands the item view to the listener
     * set by the owning fragment.
     */
    public static class ShapeDialog extends BottomSheetDialogFragment {

        View.OnClickListener clickListener;

        @Override
        public
        @Nullable
        View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_choose_shape, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            RecyclerView recyclerView = getView().findViewById(R.id.recycler_view);
            // Six columns, so twelve icons would fill two rows.
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 6));
            recyclerView.setAdapter(new RecyclerView.Adapter() {
                @Override
                public int getItemCount() {
                    return Shapes.ICONS.length;
                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shape, parent, false);
                    ImageView iconView = view.findViewById(R.id.icon);
                    ViewGroup.LayoutParams params = iconView.getLayoutParams();
                    // The icon takes three fifths of the item's declared size; a 100 px item gets
                    // a 60 px icon.
                    params.width = view.getLayoutParams().width * 3 / 5;
                    params.height = view.getLayoutParams().height * 3 / 5;
                    iconView.setLayoutParams(params);
                    return new RecyclerView.ViewHolder(view) {
                    };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    ImageView imageView = holder.itemView.findViewById(R.id.icon);
                    imageView.setImageResource(Shapes.ICONS[position]);
                    // The position is stored as the tag so the shared listener can tell which
                    // shape was tapped.
                    holder.itemView.setTag(position);
                    holder.itemView.setOnClickListener(clickListener);
                }

            });
        }

        /**
         * Must be called before the sheet is shown, since onBindViewHolder reads clickListener.
         */
        private void setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Called only because onViewCreated calls setHasOptionsMenu(true).
        inflater.inflate(R.menu.menu, menu);
    }

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_picture, container, false);
    }

    @Override
    public void onDestroy() {
        // gridView is null if the view was never created.
        if (gridView != null) {
            gridView.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_reset) {
            // Deleting images waits for the positive button; the negative button just closes the
            // dialog.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.dialog_01)
                    .setPositiveButton(R.string.text_12, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deleteImages();
                        }
                    })
                    .setNegativeButton(R.string.text_13, null)
                    .show();
        }
        // super's result is returned for every item, including reset.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupKeypad and setupToolbar need the inflated view, so they run here rather than in
        // onCreateView.
        setupKeypad();
        setupToolbar();
        setHasOptionsMenu(true);

        // Same background rule as the change screens: an index of 1 or above picks from
        // backgrounds, otherwise green.
        if (AppLockPrefs.getBackgroundIndex(getContext()) >= 1) {
            view.setBackground(getResources().getDrawable(backgrounds[AppLockPrefs.getBackgroundIndex(getContext())]));
        } else {
            view.setBackgroundColor(getResources().getColor(R.color.green_bg));
        }
    }

    @Override
    public void onSlotSelected(int position) {
        // The slot the keypad reports becomes the slot the next chosen shape applies to.
        showShapeDialog(position);
    }

    @Override
    public void onPasscodeChanged(String passcode) {

    }

    @Override
    public void onWrongPasscode(String passcode) {

    }

    /**
     * The passcode callbacks do nothing, since this screen only edits slots and checks no
     * passcode.
     */
    @Override
    public void onPasscodeComplete(String passcode) {

    }
}

/*
 * Shows one entry of a sets editor list. bind() looks up the set number stored for a slot among
 * the core service's targets and fills in the icon and label on a match, otherwise it collapses
 * the row. Delete and brightness taps are passed to a SetsListener with this view, whose
 * getAddress() and getLightInfo() give the bound values.
 */
package com.pelnevik.app.library.connection;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.bluetooth.TargetsObserver;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.target.LightCommand;
import com.pelnevik.app.library.target.LightIconFactory;

public class LightsSetsView extends RelativeLayout {
    public static final String TAG = "LightsSetsView";
    public static final boolean DEBUG = Config.DEBUG;

    /**
     * Field initializers run after the super constructor, so getContext() already returns the
     * constructor's context here.
     */
    private LightIconFactory iconLoader = new LightIconFactory(this.getContext());
    /**
     * Holds the slot's set number from the last bind(), even when no target matched and the row is
     * hidden.
     */
    private int address = 0;
    private LightNode lightInfo = null;

    private ImageButton iconView;
    private TextView nameView;
    private ImageButton deleteButton;
    private ImageButton brightnessButton;

    SetsListener listener = null;

    public LightsSetsView(Context context) {
        super(context);
        init(context);
    }

    public LightsSetsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LightsSetsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.list_sets_editor_item, this, true);
        nameView = (TextView) rootView.findViewById(R.id.set_name);
        deleteButton = (ImageButton) rootView.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                notifyDelete();
            }
        });
        brightnessButton = (ImageButton) rootView.findViewById(R.id.brightness_button);
        brightnessButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                notifyBrightness();
            }
        });
        iconView = (ImageButton) rootView.findViewById(R.id.set_icon);
    }

    private void notifyDelete() {
        if (listener != null) listener.onDeleteRequested(this);
    }

    private void notifyBrightness() {
        if (listener != null) listener.onBrightnessRequested(this);
    }

    /**
     * The first target whose setNumber equals the slot's set is used: label "Set" with number 3 is
     * shown as "Set 3", with a square icon sized to the list item height and no padding.
     */
    public void bind(SlotAssignment slots, int pos, LightNode target) {
        address = slots.getSlotSet(pos);
        lightInfo = target;

        CoreService service = MyApplication.instance.getCoreService();
        if (service != null) {
            TargetsObserver box = service.getBox();
            if (box != null) {
                for (LightCommand l : box.getTypeOneTargets()) {
                    if (l.setNumber == slots.getSlotSet(pos)) {
                        String set_name = l.label + " " + l.setNumber;
                        int sz = getResources().getDimensionPixelSize(R.dimen.node_list_item_height);
                        iconLoader.layout(sz, sz);
                        iconLoader.setPadding(0, 0, 0, 0);
                        iconView.setImageDrawable(iconLoader.getIcon(l));
                        nameView.setText(set_name);
                        if (getVisibility() != View.VISIBLE) setVisibility(View.VISIBLE);
                        // The brightness button is selected and not clickable exactly when pos
                        // equals getSlotCount().
                        brightnessButton.setSelected(slots.getSlotCount() == pos);
                        brightnessButton.setClickable(slots.getSlotCount() != pos);
                        return;
                    }
                }
            }
        }
        // No service, no box or no matching target collapses the row with GONE, so it takes no
        // space.
        if (getVisibility() != View.GONE) setVisibility(View.GONE);
    }

    public void setListener(SetsListener listener) { this.listener = listener; }

    public int getAddress() { return address; }

    public LightNode getLightInfo() { return lightInfo; }

    /**
     * Each callback gets the view, so the listener can read its address and node.
     */
    public interface SetsListener {
        void onDeleteRequested(LightsSetsView view);
        void onBrightnessRequested(LightsSetsView view);
    }
}

package es.lanranor.feed3.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * A segmented switch over the buttons inside the given view: one of them is selected at a time.
 */
public class SekizbitSwitch {

    public interface OnSelectedChangeListener {
        void OnSelectedChange(SekizbitSwitch view);
    }

    public Button[] buttons;
    public int checkedIndex;
    private OnSelectedChangeListener listener;

    public SekizbitSwitch(View view) {
        ViewGroup group = (ViewGroup) view;
        List<Button> found = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i) instanceof Button)
                found.add((Button) group.getChildAt(i));
        buttons = found.toArray(new Button[0]);
        for (int i = 0; i < buttons.length; i++) {
            final int index = i;
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelected(index);
                }
            });
        }
    }

    public int getCheckedIndex() { return checkedIndex; }

    public void setOnChangeListener(OnSelectedChangeListener listener) { this.listener = listener; }

    /**
     * Marks button index as the selected one and tells the listener, if one is set.
     */
    public void setSelected(int index) {
        checkedIndex = index;
        for (int i = 0; i < buttons.length; i++)
            buttons[i].setSelected(i == index);
        if (listener != null)
            listener.OnSelectedChange(this);
    }
}

package ibc.mobile.sport.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewHolder base: onBind guarda la posición y limpia la fila antes de que la subclase la llene.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    private int currentPosition;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    protected abstract void clear();

    public void onBind(int position) {
        currentPosition = position;
        clear();
    }

    public int getCurrentPosition() {
        return currentPosition;
    }
}

/*
 * Callback pair reporting when a card's drag begins and when it ends.
 */
package app.touch;

import android.support.v7.widget.RecyclerView;

public interface DragStartListener {
    void onDragStarted(RecyclerView.ViewHolder viewHolder);
    void onDragEnded(RecyclerView.ViewHolder viewHolder);
}

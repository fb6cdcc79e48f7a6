package app.touch;

/**
 * Receives the move and dismiss events of an ItemTouchHelper callback.
 */
public interface ItemTouchAdapter {

    /**
     * Called when a view is requesting a swap of two items.
     *
     * @param fromPosition Position of the item to drag from (source)
     * @param toPosition   Position of the item to drag to (target)
     * @return True if the item swap can be performed
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Called when an item has been dismissed to a side by the user.
     *
     * @param position The position of the item dismissed.
     */
    void onItemDismissed(int position);

    /**
     * Called after an item has been moved.
     */
    void onMoveCompleted();

}

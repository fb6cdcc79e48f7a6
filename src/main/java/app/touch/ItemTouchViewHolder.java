package app.touch;

/**
 * A view holder that ItemTouchCallback tells when its item is picked up for a drag or swipe, and
 * when it is dropped.
 */
public interface ItemTouchViewHolder {

    void onItemSelected();

    void onItemClear();
}
